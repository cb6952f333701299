/*
 * Sets one key in the EM automation-api.properties file, or removes it when the value is null, and
 * takes the Automation-API server down around the write. invoke loads the file and lets
 * determinePropertyChange edit the in-memory Properties. Only when that reports a change does it
 * run stopSrv, saveProperties and startSrv, in that order. Stopping writes a desired-down flag
 * file and runs the server's stop script; starting deletes the flag so the web server's gateway
 * brings the server back. Subclasses add validation and reuse redeployGateway and the XML helpers
 * to rewrite the gateway's web context file.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.utils.OsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePropAction extends EMAction implements Action {

    private static final Logger logger = LoggerFactory.getLogger(UpdatePropAction.class);
    /**
     * The value to write, where null means remove the key. It is mutable so subclasses and callers
     * can change it before invoke.
     */
    private String propertyValue;


    private final String propertyName;
    /**
     * False whenever the testPropFileLocation system property is set, so stopSrv and startSrv then
     * skip all server handling and only the file is rewritten.
     */
    boolean restartServer = System.getProperty("testPropFileLocation") == null;


    public UpdatePropAction(String propertyName, String newValue, String emhome) {
        super(emhome);
        this.propertyValue = newValue;
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    @Override
    public void invoke() throws Exception {
        log("updating automation-api.properties (used by emrestsrv)");
        // Throws IOException before anything is changed when neither the default nor the test
        // properties file exists.
        Path automationPropPath = getAutomationPropPath();
        Properties props = new Properties();

        if (Files.exists(automationPropPath)) {
            try (InputStream is = Files.newInputStream(automationPropPath)) {
                props.load(is);
            }
        }

        boolean isChanged =  determinePropertyChange(props);

        // The server is stopped before the file is replaced and released only after the save. If
        // the save throws, the flag file stays and startSrv is not reached.
        if (isChanged) {
            stopSrv(restartServer);
            saveProperties(props, automationPropPath);
            startSrv(restartServer);
        } else {
            logger.info("The required properties are already set. The servers will not restart, and the automation-api.properties file remains unchanged.");
        }
    }

    /**
     * Returns true only when props was modified. With value "8443", a current "8443" gives false,
     * while a current "8080" or no key sets "8443" and gives true. With a null value, a present
     * key is removed and gives true, and an absent key gives false.
     */
    boolean determinePropertyChange(Properties props) {
        if(propertyValue==null){
            return props.remove(propertyName)!=null;
        }

        String currentValue = props.getProperty(propertyName);

        if (!propertyValue.equals(currentValue)) {
            props.setProperty(propertyName, propertyValue);
            return true;
        }

        return false;
    }

    /**
     * Creates missing parent directories, then overwrites the file. Properties.store writes a
     * timestamp comment and does not keep earlier comments or key order.
     */
    private void saveProperties(Properties props, Path path) throws IOException {
        Files.createDirectories(path.getParent());
        try (OutputStream os = Files.newOutputStream(path)) {
            props.store(os, null);
        }
    }

    /**
     * The default path under emhome is preferred. The testPropFileLocation property is checked
     * only when the default is absent, and it must name an existing file.
     */
    Path getAutomationPropPath() throws IOException {
        Path defaultPath = Path.of(emhome, etcPath(), "emweb", "automation-api", "automation-api.properties");
        if (Files.exists(defaultPath)) {
            return defaultPath;
        }
        String testPropFileName = System.getProperty("testPropFileLocation");
        if (testPropFileName != null) {
            Path testPath = Path.of(testPropFileName);
            if (Files.exists(testPath)) {
                return testPath;
            }
        }
        throw new IOException("Unable to locate automation properties file");
    }

    protected void stopRestSrv() {
        log("Stopping Automation-API server");
        ProcessBuilder pb = new ProcessBuilder(getEmrestSrvPath(), "stop");
        pb.redirectErrorStream(true);
        try {
            Process process = pb.start();
            // Output is read until the process closes it, before waiting, so the child cannot
            // stall on a full output pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Waits at most five minutes. On timeout the process is killed and no exit code is
            // logged.
            boolean completed = process.waitFor(5, TimeUnit.MINUTES);
            if (completed) {
                log("Process stopped with code '" + process.exitValue() + "' and output: '" + output + "'");
            } else {
                log("Process did not complete within the timeout period");
                process.destroyForcibly();
            }
        } catch (IOException | InterruptedException e) {
            // Failures are only logged, so invoke goes on to save the file even when the stop
            // failed.
            logger.error("Failed to stop Automation-API server", e);
        }
    }

    /**
     * Launches the start script and returns at once, without reading output or waiting.
     */
    protected void startRestSrv() {
        log("Starting Automation-API server");
        ProcessBuilder pb = new ProcessBuilder(getEmrestSrvPath());
        pb.redirectErrorStream(true);
        try {
            pb.start();
        } catch (IOException e) {
            logger.error("Failed to start Automation-API server", e);
        }
    }

    /**
     * Gives emhome/emweb/automation-api/bin/emrestsrv.bat on Windows and
     * emhome/etc/emweb/automation-api/bin/emrestsrv elsewhere.
     */
    private String getEmrestSrvPath() {
        String emwebPath = OsHelper.isWindows() ? Path.of(emhome, "emweb").toString() : Path.of(emhome, "etc", "emweb").toString();
        String scriptName = "emrestsrv" + (OsHelper.isWindows() ? ".bat" : "");
        return Path.of(emwebPath, "automation-api", "bin", scriptName).toString();
    }
    /**
     * Deleting the flag file is the whole start step, and the gateway is left to start the server.
     * When the flag is false nothing happens.
     */
    protected void startSrv(boolean stopFirst) throws IOException {
        if (stopFirst) {
            Files.deleteIfExists(Path.of(automationDesiredDownPath()));
            log("Desired down file removed, tomcat will activate the gateway to start Automation-API Server");

        }
    }

    /**
     * The flag file must exist before the stop script runs, so the gateway does not restart the
     * server in between. When the flag is false, neither step happens.
     */
    protected void stopSrv(boolean stopFirst) throws IOException {
        if (stopFirst) {
            log("Before stopping the emrestsrv process, it is necessary to create the automation-api_desiredDown's file, to tell the gateway to avoid start the emrestsrv process.");
            Files.writeString(Path.of(automationDesiredDownPath()), "desiredDown");
            log("Desired down file flag was created: " + automationDesiredDownPath());
            stopRestSrv();
        }
    }

    /**
     * Remembers the context file's POSIX permissions, deletes the file to undeploy the webapp, and
     * waits about 30 seconds for the web server to remove webapps/automation-api. If the folder is
     * still there it is deleted by hand, and then webContext is written back to the same path.
     */
    protected void redeployGateway(String webContext) throws IOException, InterruptedException {
        Path webContextFilePath = Path.of(getWebContextFilePath());
        Set<PosixFilePermission> originalPerms = null;

        if (!OsHelper.isWindows() && Files.exists(webContextFilePath)) {
            originalPerms = Files.getPosixFilePermissions(webContextFilePath);
        }

        log("undeploying gateway webapp (deleting " + webContextFilePath + ")");
        Files.deleteIfExists(webContextFilePath);

        Path automationWebfolderPath = Path.of(emhome, etcPath(), "emweb", "tomcat", "webapps", "automation-api");
        log("waiting for undeploying to end (checking existence of " + automationWebfolderPath + ")");

        // The progress counter runs from 1/30 to 30/30, one second per attempt.
        int attempts = 30;
        while (Files.exists(automationWebfolderPath) && attempts > 0) {
            log("waiting for tomcat to remove " + automationWebfolderPath + " : " + (31 - attempts) + "/30");
            Thread.sleep(1000L);
            attempts--;
        }

        // A failed forced delete is only logged, and the new context file is still written.
        if (Files.exists(automationWebfolderPath)) {
            log("error: " + automationWebfolderPath + " was not removed by the web server, trying to remove it forcefully");
            if (!deleteFolderRecursively(automationWebfolderPath)) {
                log("error: failed to delete " + automationWebfolderPath + ", redirect api calls from the web server to the Automation-Api server may not work");
            }
        } else {
            log(automationWebfolderPath + " was removed");
        }

        log("redeploying gateway, creating a new " + webContextFilePath);
        Files.writeString(webContextFilePath, webContext);

        if (!OsHelper.isWindows()) {
            // Restores the earlier permissions, or owner read/write plus group read when no file
            // existed before.
            Set<PosixFilePermission> permsToApply = originalPerms != null ? originalPerms : Set.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_READ);

            Files.setPosixFilePermissions(webContextFilePath, permsToApply);
        }
    }

    /**
     * Files are deleted first, then each directory after its contents; an IOException is logged
     * and false is returned.
     */
    private boolean deleteFolderRecursively(Path folderToDelete) throws IOException {
        try {
        Files.walkFileTree(folderToDelete, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
        } catch (IOException e) {
            logger.error("Failed to delete " + folderToDelete, e);
            return false;
        }
        return true;
    }


    protected String updateAutomationApiXml() throws IOException {
        log("updating automation-api.xml with new port " + getPropertyValue());
        String webContext = new String(Files.readAllBytes(Paths.get(getWebContextFilePath())));
        log("Content before update: "+ webContext);
        String updatedWebContext = replace(webContext,"localhost:",getPropertyValue());
        log("Content after update: "+ updatedWebContext);
        return updatedWebContext;
    }

    /**
     * Only the first occurrence of prePhrase is used, and the replaced span is the run of digits
     * right after it. If there are no digits, newValue is simply inserted. For example, ("a
     * localhost:123/b", "localhost:", "45") gives "a localhost:45/b".
     */
    public static String replace(String originalString, String prePhrase, String newValue) {
        int start = originalString.indexOf(prePhrase) + prePhrase.length();
        // the old value is the run of digits following the phrase
        int end = start;
        while (end < originalString.length() && Character.isDigit(originalString.charAt(end))) {
            end++;
        }
        return originalString.substring(0, start) +
                newValue +
                originalString.substring(end);
    }
    /**
     * Messages are logged at info level, and only when isDebugMode returns true.
     */
    protected void log(String msg){
        if (isDebugMode()){
            logger.info(msg);
        }
    }

    protected boolean isDebugMode(){
        // For a property named x the variable is debug_x, and only its presence matters, not its
        // value. Subclasses may override this.
        return System.getenv("debug_"+propertyName)!=null;
    }
}
