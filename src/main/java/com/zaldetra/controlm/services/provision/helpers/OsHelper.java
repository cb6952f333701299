package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.CommandCallbackLogNewOutputAsInfo;
import com.zaldetra.controlm.services.provision.jna.Elevate;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.sun.security.auth.module.NTSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.AccessException;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.util.StringUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * A helper to gather OS related properties.
 */
public class OsHelper {
  private static ProvisionLogger logger = ProvisionLogger.getLogger(OsHelper.class.getName());
  private static String userShell;

  /**
   * Matches any lowercased os.name containing "win".
   */
  public static boolean isWindows() {
    /*
     * Use "contains" instead of "equales" in order to ease
     * the detection of Windows Cygwin & MinGW environments where
     * system.getProperty returns os.name=CYGWIN_NT-;os.name=MINGW32_NT- 
     */
    return platformName().contains("win");
  }

  public static String platformName() {
    return System.getProperty("os.name").toLowerCase();
  }

  public static OS getOS() {
    return OS.getOS(null);
  }

  /**
   * The jar (or classes folder) this class was loaded from.
   */
  public static String getJarName() {
    try {
      return new File(OsHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    } catch (Exception e) {
      return null;
    }
  }

  public static String getUnixFlavorName() {
    if (isWindows()) {
      // On Windows this is "Linux-x86_64" only in dev mode, otherwise an empty string.
      return isDev() ? "Linux-x86_64" : "";
    } else {
      return "Linux";
    }
  }

  /**
   * A DevMode system property decides when present. Otherwise a resolvable classpath root "/" is
   * taken as dev.
   */
  public static boolean isDev() {
    String extrenVar = System.getProperty("DevMode");
    if (extrenVar != null) {
      return Boolean.parseBoolean(extrenVar);

    };
    @SuppressWarnings("rawtypes")
    Class klass = OsHelper.class;
    URL sourceLocation = klass.getResource("/");
    logger.debug("running in dev (vs jar)={}", sourceLocation != null);
    return sourceLocation != null;
  }

  /**
   * Lookup order is system property, then environment variable, then the default.
   */
  public static String getSysProp(String name, String defaultValue) {
    String val = System.getProperty(name);
    if (val == null)
      val = System.getenv(name);
    if (val == null)
      val = defaultValue;
    return val;
  }

  /**
   * Stdout and stderr are both collected into one string. Returns null on any failure, including a
   * non-zero exit, which DefaultExecutor reports by throwing.
   */
  static String execToString(String command) {
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      CommandLine commandline = CommandLine.parse(command);
      DefaultExecutor exec = new DefaultExecutor();
      PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
      exec.setStreamHandler(streamHandler);
      exec.execute(commandline);
      return (outputStream.toString());
    } catch (Exception e) {
      logger.warn("Failed to start " + command, e);
      return (null);
    }
  }

  /**
   * Returns true if the operating system architecture is 64bit
   *
   * @return boolean
   */
  public static boolean isOsArchitecture64() {
    if (isWindows()) {
      String arch = System.getenv("PROCESSOR_ARCHITECTURE");
      String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
      // PROCESSOR_ARCHITEW6432 is set when a 32-bit process runs on 64-bit Windows, so either
      // variable ending in "64" counts.
      boolean is64 = arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64"));
      logger.debug("system architecture is 64 :{}", Boolean.toString(is64));
      return is64;
    };
    String archResult = execToString("arch");
    logger.debug("arch result is {}", archResult);
    // If the arch command fails, the result counts as 64-bit.
    return archResult == null || archResult.contains("64");
  }
  public static boolean isRunAsAdmin() {
    if (!isWindows()) {
      return false;
    }
    // Writing to the system preferences root succeeds only with elevated rights. Stderr is swapped
    // for a sink meanwhile so the preferences warning is not printed, and it is restored in
    // finally.
    Preferences prefs = Preferences.systemRoot();
    final PrintStream systemErr = System.err;
    synchronized (systemErr) {
      System.setErr(new PrintStream(new OutputStream() {
        public void write(int i) throws IOException {
        }
      }));
      try {
        prefs.put("foo", "bar");
        prefs.remove("foo");
        prefs.flush();
        return true;
      } catch (Exception t) {
        return false;
      } finally {
        System.setErr(systemErr);
      }
    }
  }
  
  public static boolean isAdmin() {
    if (!isWindows()) {
      return false;
    }
    String[] groups = new NTSystem().getGroupIDs();
    for (String group : groups) {
      // Well-known SID of the built-in Administrators group.
      if (group.equals("S-1-5-32-544")) {
        return true;
      }
    }
    return false;
  }

  /**
   * restart java process using elevated mode running the same java command used to start this process.
   * assume that the same java we already startd with is used to restart
   * @throws AccessException
   * @return restart java process return code
   */
  public static int restartJavaInelevatedMode() throws AccessException {
    if (!isWindows()) {
      throw new AccessException("restart java process in elevated mode is allowed only on windows");
    }

    if (!isAdmin()) {
      throw new AccessException("restart java process in elevated mode is allowed only for admin users");
    }
    
    // Already elevated, so there is no restart and rc is 0.
    if (isRunAsAdmin()) {
      // avoid re-calling restartJavaInelevateMode recursively
      logger.debug("already in elevated mode, no need to restart");
      return 0;
    }

    String javaHome = System.getProperty("java.home"); // can be used to find java.exe
    logger.debug("javaHome: {}", javaHome);

    // Default java.exe under java.home. The elevation.vm system property replaces it.
    String vm = javaHome + "\\bin\\java.exe"; // assume this is the java to be used to activate elevated mode
    logger.debug("initial java command: {}", vm);
    
    if (System.getProperties().containsKey("elevation.vm")) {
      vm = System.getProperty("elevation.vm");
      logger.debug("initial java command was overriden with: {}", vm);
    }
    
    vm = StringUtils.quoteArgument(vm); // we do the quote here since we do similar for current dir.
    logger.debug("final java command: {}", vm);
    
    
    String currDir = StringUtils.quoteArgument(Paths.get("").toAbsolutePath().toString());
    
    int rc = 0;
    try {
      // Runs through cmd.exe so the new process starts in the current directory. On
      // ExecuteException its exit value becomes the return code.
      rc = Elevate.executeAsAdministrator("cmd.exe", "/c cd /d " +currDir + " && " + vm + " " + parseJavaArgs(), new CommandCallbackLogNewOutputAsInfo("elevate"));
    } catch (ExecuteException e) {
      rc = e.getExitValue();
    }
    return rc;
  }
/**
 * parse java argument and quote params that have more than one value.
 * also need to handle case of empty parm where nothing proceed it in the commandline, by adding 'BMC-NULL' as the value.
 * this is needed since params that comes from java are without = eg: -OptionStr -OtherZtr Y, and not in from: -OptionStr= -OtherZtr=Y
 * @return
 */
  public static String parseJavaArgs() {
    // Splits on " -". The first chunk gets "-jar" in front of it. For example, "app.jar -a -b x -c
    // y z" becomes " -jar app.jar -a BMC-NULL -b x -c \"y z\"".
    String args = System.getProperty("sun.java.command"); // args where used when java was called, we will re-used in elevated mode call

    logger.debug("java intial args: {}", args);
    StringBuilder sb = new StringBuilder();
    // for first instance only we need to add the jar file
    boolean is1stParm = true;
    for (String parm : args.split(" -")) {
      logger.trace("parm in loop:{}", parm);
      if (is1stParm) {
        is1stParm = false;
        sb.append(" -jar ");
        sb.append(parm);
      } else {
        parm = parm.trim();
        sb.append(" -");
        int vars = parm.split(" ").length; // params after the parameter string. eg: -params p1 p2  -> array will be size 3

        if (vars == 1) {
          sb.append(parm);
          sb.append(" BMC-NULL");
          logger.trace("param '{}' is empty, add string 'BMC-NULL'", parm);
        } else if (vars == 2) {
          sb.append(parm);
          logger.trace("param '{}' is NOT empty", parm);
        } else {
          String[] subParams = parm.split(" ", 2);
          sb.append(subParams[0]);
          sb.append(" \"").append(subParams[1]).append("\"");
          logger.trace("param values '{}' is NOT empty and will be double quoted", parm);
        }
      }
      logger.trace("after append, all params=:{}", sb.toString());
    }

    args = sb.toString();
    logger.debug("java arguments : {}", args);
    return args;
  }
  /**
   * get the unix/linux user shell
   *  
   */
  public static String getUnixShell() {
    // Cached after the first call, including an empty result.
    if (userShell == null) {
      String defaultShell = System.getenv("SHELL");
      logger.debug("user default shell from System.getenv(SHELL): {}", defaultShell);  
      
      if (defaultShell == null) {
        // also try the lower case variable name
        defaultShell = System.getenv("shell");
        logger.debug("user default shell from System.getenv(shell): {}", defaultShell);
      }

      if (defaultShell == null) {
        File passwd = new File("/etc/passwd");
        try {
          List<String> passwdContent = Files.readAllLines(passwd.toPath());
          for (String line : passwdContent) {
            // The line is selected by the "user:" prefix of the current user name.
            if (line.startsWith(OsHelper.getUsername() + ":")) {
              logger.debug("/etc/passwd line: {}", line);
              String[] vars = line.split(":");
              // The shell is the seventh colon-separated field, at index 6. split drops trailing
              // empty fields, so an empty shell field gives length 6 and an empty string.
              if (vars.length <= 6) {
                logger.error("default shell is missing from /etc/passwd for user{}, it is expected to be in the 6th place (separate by :)", OsHelper.getUsername());
                defaultShell = "";
              }
              else {
                defaultShell = vars[6];
                logger.debug("user default shell from /etc/passwd: {}", defaultShell);
              }
              break;

            }
          }

          if (defaultShell == null) {
            logger.error("user shell cannot determine from /etc/passwd by {}", OsHelper.getUsername());
            defaultShell = "";
  
          }
        }
        catch (IOException e) {
          logger.error("cannot read /etc/passwd", e);
          defaultShell = "";
        }
      }
      // Never null from here on. It is either a found value or an empty string.
      userShell = defaultShell;
      logger.debug("user default shell: {}", userShell);
    }
    return userShell;
  }



  public static String getUsername(){
    return System.getProperty("user.name");
    
  }
}
