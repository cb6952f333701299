package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.UnixChmod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.InvalidPreferencesFormatException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * CliCommand is a class that is used to build and run the command lines that are being used by the provisioning
 * service.
 * Its main purposes are as follows:
 * <ol>
 * <li>On Unix, create a wrapper script that sources the user's login profile before running the command.
 * </li>
 * <li>Add the user annotation argument to "ctm config" commands</li>
 * <li>Wrap the Java process IO using a callback that is being used by different parts of the provisioning service
 * to parse and react to these events.</li>
 * </ol>
 *
 */
public class CliCommand
{
	private static final ProvisionLogger logger = ProvisionLogger.getLogger(CliCommand.class.getName());

	/**
	 * The fragment is matched anywhere in the rendered command line. Any command with it in an
	 * argument also has its stdout sent to the info log instead of the callback.
	 */
	private static final String IF_INSTALL_COMMAND_FRAGMENT = "install_plugin";	// used to identify calls to AI installation utility
	/**
	 * Includes the closing quote and colon, so a key written with a space before the colon is not
	 * found.
	 */
	private static final String textTag = "\"text\":";

	/**
	 * Executes the provided command and collects all its standard output and error output.
	 * @param command to execute
	 * @param cb the callback to use to report back about the execution status
	 */
	public void execToString(String command, ICommandStdCallback cb)
	{
		execToString(command, cb, null);
	}

	/**
	 * On Windows the command is run through cmd.exe. On Unix the command is wrapped with a script that
	 * sources the user's login profile, when such a profile exists and installed-versions.txt is found
	 * in the user's home directory.
	 * @param command the command to execute
	 * @param cb callback to report status about output/error stream and the exit code
	 * @param input - if input is not null then this text will be used as the input data to the command (via stdin)
	 */
	public void execToString(String command, ICommandStdCallback cb, String input)
	{
		logger.debug("executing:{}", command);
		boolean isWindows = OsHelper.isWindows();

		if(isWindows) {
			logger.debug("running on WINDOWS machine");
			// Going through cmd.exe lets built-ins and .cmd scripts run. No login profile is
			// sourced on Windows.
			command = "cmd.exe /c " + command;
		} else {
			// go the UNIX way with login script
			logger.debug("running on UNIX machine (none win)");
            // This parse only decides quoting. The command that runs is parsed again below, after
            // the wrapper may have been put in front.
            CommandLine commandline = CommandLine.parse(command);
            // Quote the wrapper's arguments only when an annotation will be appended, so the
            // annotation's spaces survive the shell line.
            boolean quoteArguments = isCtmConfigCommand(commandline) && (CliOptionsDescriptor.inst().getUserAnnotation() != null);
			String shellWrapper = createShellWrapper(quoteArguments);

            // The wrapper is used only when a script was written and installed-versions.txt is in
            // the home directory. Otherwise the command runs unchanged.
            if (shellWrapper != null && new File(System.getProperty("user.home") + "/installed-versions.txt").exists())
            {
                logger.debug("add login script (.cshrc or .bash_profile) before running the command");
                command = shellWrapper + " " + command;
            }
		}

		CommandLine commandline = CommandLine.parse(command);
		// The annotation goes after the wrapper path, so it lands among the script's positional
		// arguments. The script forwards only 14 of them, so the command's own words plus "-a" and
		// the annotation must fit in 14.
		addAnnotationArgument(commandline);
		execute(commandline, cb, input);
	}

	/*
     * Execute a command with the provided input stream
     * @param commandline The command to execute
     * @param cb          The callback to report back to
     * @param input       Any standard input data to set this command input stream with
     */
	private void execute(CommandLine commandline, ICommandStdCallback cb, String input) {

		logger.debug("real command line is:{}", commandline);
		logger.debug("commandline has {} arguments.", commandline.getArguments().length);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ByteArrayOutputStream errStream = new ByteArrayOutputStream();
		ByteArrayInputStream inputStream = null;

        if (input != null) {
            logger.debug("adding stdin (input) to command : {}", input);
            inputStream = new ByteArrayInputStream(input.getBytes());
        }
		// Both streams build up in memory for the whole run. The loop below rereads the full
		// buffers on every pass.
		PumpStreamHandler streamHandlerOutput = new PumpStreamHandler(outputStream, 
		        errStream, inputStream);

		// With a result handler, execute returns at once. The exit code arrives later through
		// ResultHandler.
		DefaultExecutor exec = new DefaultExecutor();
		exec.setStreamHandler(streamHandlerOutput);

		// the result handler sets the exit code once the process ends
		cb.setExitCode(null);
		
		try {
		    Map<String, String> environment = getSysEnvWithExternalJava();
		    exec.execute(commandline, environment, new ResultHandler(cb));
		} catch (ExecuteException e) {
		    cb.setExitCode(e.getExitValue());
			logger.warn(String.format("failed to execute command, returned rc:%d, output:%s, err:%s", e.getExitValue(), outputStream, errStream));
		} catch (IOException e) {
		    // A local code is set on a start failure so that the wait loop below still ends.
		    cb.setExitCode(1001);
			logger.warn(String.format("general failure executing command, returned output:%s, err:%s", outputStream, errStream));
		} catch (Exception e) {
		    cb.setExitCode(1002);
			logger.warn(String.format("failure executing command, check java home, returned output:%s, err:%s", outputStream, errStream));
		}
		logger.debug("wait to finish");
		// Only a non-null exit code in the callback ends this loop. Nothing else does.
		boolean commandEnded = false;
		while (!commandEnded) {
			try {
				// Interrupts are ignored, so interrupting the calling thread does not end the
				// wait.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (cb.getExitCode() != null) {
	            // Let the final output arrive and then quit - we have the exit code
				try {
					// One more pass after this pause hands the final buffers to the callback.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				commandEnded = true;
			}

			// Callbacks get the whole text gathered so far, not only what is new. They must drop
			// repeats themselves.
			String output = outputStream.toString();
			String error = errStream.toString();

			if (output == null || output.isEmpty()){
				logger.trace("no output, will try again in 100ms");
			} else {
				// For these commands stdout never reaches the callback, only the extracted text in
				// the log.
				if(isIfCommand(commandline.toString())) {
					logger.info("install_plugin: {}", getTextFromIFOutput(output));
				} else {
					cb.newOutputArrived(output);
				}
			}

			if (error == null || error.isEmpty()) {
				logger.trace("no error, will try again in 100ms");
			} else {
				cb.newErrArrived(error);
			}
		}								
	}

	/*
     * Extract the human readable text from a standard AI installation command json output
     * @param output The output to parse
     * @return       A human readable text out of the JSON text
     */
    /*package*/ static String getTextFromIFOutput(String output) {
		// Example: {"text":"Done"} gives Done, and a partial {"text":"Inst gives Inst. Null,
		// blank, a missing tag or a missing opening quote give "".
		String text = "";
		if(output == null) {
			logger.info("output is null - returning an empty string.");
		} else if (output.trim().isEmpty()) {
			logger.info("output is empty - returning an empty string.");
		} else {
			int textTagStartIndx = output.indexOf(textTag);
			if(textTagStartIndx < 0) {
				logger.info("output ({}) is invalid (should contain {}) - returning an empty string.",output,textTag);
				return text;
			}
			// Finds the quote that opens the value, skipping any whitespace after the colon. An
			// escaped quote inside the value ends it early.
			int textTagEndIndx   = output.indexOf("\"", textTagStartIndx+textTag.length());
			if(textTagEndIndx < 0 ) {
				logger.info("output ({}) is invalid (should contain \" after {}) - returning an empty string.",output,textTag);
				return text;
			}
			text = output.substring(textTagEndIndx+1);
			int textEndIndx  = text.indexOf("\"");
			// the closing quote may not have arrived yet
			if (textEndIndx >= 0) {
				text = text.substring(0,textEndIndx);
			}
		}
		return text;
	}

	private boolean isIfCommand(String command) {
		boolean wasLogged = false;
		if (command != null) {
			wasLogged = command.contains(IF_INSTALL_COMMAND_FRAGMENT);
		}

		return wasLogged;
    }

	/**
     * This method returns the current environment variables of the OS and putting BMC_INST_JAVA_HOME if needed
     * @return map containing the current environment variables of the OS and BMC_INST_JAVA_HOME if defined
     * @throws InvalidPreferencesFormatException
     */
    public Map<String, String> getSysEnvWithExternalJava() throws InvalidPreferencesFormatException {

		logger.debug("starting getSysEnvWithExternalJava");

		// This is a copy, so entries added here reach only the child process.
		Map<String, String> environment = new HashMap<String, String>(System.getenv());

		// set the BMC_INST_JAVA_HOME to the java home given in the advanced configuration file
		if(CliOptionsDescriptor.inst().getAdvanceParameters() != null &&
				CliOptionsDescriptor.inst().getAdvanceParameters().getJavaHome() != null) {
			logger.debug("javaHome exist in advanced conf file (-f < file>), setting BMC_INST_JAVA_HOME to {}", CliOptionsDescriptor.inst().getAdvanceParameters().getJavaHome());
			environment.put("BMC_INST_JAVA_HOME", CliOptionsDescriptor.inst().getAdvanceParameters().getJavaHome());
		}  else {
			// A result equal to the placeholder itself counts as no value.
			if(!"${java.home}".equals(TranslationMap.inst().parse("${java.home}"))) {
				String jhome = TranslationMap.inst().parse("${java.home}");
				logger.debug("java is taken form the server advanced conf file, setting BMC_INST_JAVA_HOME to {}", jhome);
				environment.put("BMC_INST_JAVA_HOME", jhome);
			} else {
				// otherwise fall back to BMC_INST_JAVA_HOME or AAPI_JAVA_HOME from the environment
				if(environment.get("BMC_INST_JAVA_HOME") != null ) {
					logger.debug("BMC_INST_JAVA_HOME was already defined by the user. {}", System.getenv().get("BMC_INST_JAVA_HOME"));
				} else {
					if(environment.get("AAPI_JAVA_HOME") != null ) {
						String aapiJava = environment.get("AAPI_JAVA_HOME");
						logger.debug("java is taken from AAPI_JAVA_HOME. {}", aapiJava);
						environment.put("BMC_INST_JAVA_HOME", aapiJava);
					} else {
						logger.debug("running without external java, BMC_INST_JAVA_HOME is not defined and was not included in the advanced configuration file");
					}
				}
			}
		}

		String extJava = environment.get("BMC_INST_JAVA_HOME");
		logger.debug("using {} java {}", (extJava != null ? "external" : "internal"), (extJava != null ? extJava : ""));
		return environment;
	}

	private String createWrapperScript(boolean quoteArguments) {
		String defaultShell = OsHelper.getUnixShell();
		logger.debug("running createWrapperScript({}, {})", defaultShell, quoteArguments);

		if(defaultShell == null || defaultShell.isEmpty()){
			return null;
		}

		// At most 14 positional arguments are forwarded. In sh-family shells ${10} and higher need
		// braces, because $10 reads as $1 followed by 0.
		String argumentLine = "$1 $2 $3 $4 $5 $6 $7 $8 $9 ${10} ${11} ${12} ${13} ${14}";
         if (quoteArguments) {                
             // Once quoted, each unused position becomes an empty argument. A 5-word command gets
             // 9 trailing "" arguments. Unquoted, empty positions vanish but words containing
             // spaces split again.
             argumentLine = quoteArguments(argumentLine);
         } 
         argumentLine = argumentLine + "\n";

		/* this code will create a script like this
         *
         *					#!/bin/tcsh
         * 					source <shell profile>
         * 					<argumentLine>
         */

		String profilePath = System.getProperty("user.home");
		// The shell is matched by substring of its path. csh/tcsh are tested first and bash before
		// sh, so a path matching several takes the earlier branch.
		if(defaultShell.contains("/csh") || defaultShell.contains("/tcsh")){profilePath+="/.cshrc";}
		else if(defaultShell.contains("/bash")){profilePath+="/.bash_profile";}
		else if(defaultShell.contains("/sh") || defaultShell.contains("/ksh")){profilePath+="/.profile";}
        else {
            logger.debug("default shell is not supported or not determined: {}", defaultShell);
            return null;
        }

		// Without the profile file no wrapper is made, and the command runs without the login
		// environment.
		if(!new File(profilePath).exists()){
			logger.debug("{} NOT found", profilePath);
		    return null;
		}

		logger.debug("using profile {}", profilePath);
		return formatWrapperScript(defaultShell, profilePath, argumentLine);
	}
	
	
	/**
	 * Formatting the wrapper script content
	 * When the shell is csh or tcsh the script content will be the following:
	 * 
	 * #!${shell}
	 * source ${profile}
	 * ${argumentLine}
	 *
	 * Otherwise the profile is sourced using "." instead of "source".
	 *
	 * @param shell The shell executer
	 * @param profile The user profile
	 * @param argumentLine The argument line
	 * @return The string representation of the script content, or null if any argument is null
	 */
	public static String formatWrapperScript(String shell, String profile, String argumentLine) {
        if (shell != null && profile != null && argumentLine != null) {
            String setenv = (shell.contains("/csh") || shell.contains("/tcsh")) ? "source" : ".";

            // Example: "#!/bin/bash\n. <home>/.bash_profile\n$1 $2 ... ${14}\n".
            return String.format("#!%s\n%s %s\n%s", shell, setenv, profile, argumentLine);
        } else {
            logger.debug("Shell '{}', profile '{}', argumentLine '{}' cannot be null", shell, profile, argumentLine);

            return null;
        }
	}

	private String createShellWrapper(boolean quoteArguments) {

		String wrapperContent = createWrapperScript(quoteArguments);
		if(wrapperContent == null) {
			logger.debug("no login script exists, shell wrapper will not use");
			return null;
		}

		logger.debug("using wrapper script: \n{}", wrapperContent);

		// The file name is fixed. Each call deletes and rewrites the same file, and concurrent
		// calls share it.
		File shellWrapper = new File(ProvisioningMainUsingDescriptor.tempDir.toFile(), "shellWrapper");
		try {
            if (shellWrapper.exists() && !shellWrapper.delete()) {
                logger.error("Cannot delete shellWrapper: {}", shellWrapper.getAbsolutePath());
            }
			Files.write(shellWrapper.toPath(), wrapperContent.getBytes());
			// The owner gets read and execute only. The file runs directly as the executable,
			// through its #! line.
			UnixChmod.chmod(shellWrapper.toPath(), UnixChmod.compile("u+rx"));
		} catch (IOException e) {
			logger.error("fail to create wrapper script {}. exception:{}", shellWrapper.getAbsoluteFile(), e.getMessage());
			// Only the message is kept. The cause and its stack trace are dropped.
			throw new RuntimeException(e.getMessage());
		}

		return shellWrapper.getAbsolutePath();
	}

	/**
	 * handler to return when process ended
	 *
	 */
	class ResultHandler implements ExecuteResultHandler{
		ICommandStdCallback cb;
		
		public ResultHandler(ICommandStdCallback cb) {
			this.cb = cb;
		}
		
		/* (non-Javadoc)
		 * @see org.apache.commons.exec.ExecuteResultHandler#onProcessComplete(int)
		 */
		@Override
		public void onProcessComplete(int exitValue) {
			logger.debug("{}: executing ended successfully", cb.getName());
			// Setting the exit code is what releases the wait loop in execute.
			cb.setExitCode(exitValue);
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.exec.ExecuteResultHandler#onProcessFailed(org.apache.commons.exec.ExecuteException)
		 */
        @Override
        public void onProcessFailed(ExecuteException e)
        {
            logger.debug("{}: executing DIDN'T end successfully (exit code:{}): "
                    + e.getMessage(), cb.getName(), e.getExitValue());
            // A failed process also releases the wait loop, with its exit value.
            cb.setExitCode(e.getExitValue());
		}
		
	}
	private void addAnnotationArgument(CommandLine commandline)
    {
        String userAnnotation = CliOptionsDescriptor.inst().getUserAnnotation();
        if (isCtmConfigCommand(commandline) && userAnnotation != null)
        {
            commandline.addArgument("-a");
            if (OsHelper.isWindows()){
                // Windows quotes by hand, and passing false keeps commons-exec from quoting again.
                // On Unix the wrapper's quoted positions keep the value whole.
                commandline.addArgument("\"" + userAnnotation + "\"", false);
            } 
            else {
                commandline.addArgument(userAnnotation, false);
            }
            logger.debug(
                    "injecting user annotation arguments to existing command line: {}",
                    userAnnotation);
        }
    }

    
    private static boolean isCtmConfigCommand(CommandLine commandline)
    {
        String prevArg = null;
        for (String arg : commandline.getArguments())
        {
            // True for "config" right after "ctm", or as the first argument when the executable is
            // exactly "ctm". Example: "ctm config x" matches, but "/usr/bin/ctm config" does not.
            if (("config".equals(arg))
                    && (("ctm".equals(prevArg)) || ("ctm".equals(commandline
                            .getExecutable()) && prevArg == null)))
            {
                return true;
            }
            prevArg = arg;
        }
        return false;
    }
    
    public static String quoteArguments(String arguments)
    {
        // Splits on single spaces. Example: "$1 $2" becomes "\"$1\" \"$2\" ", with a trailing
        // space.
        String[] split = arguments.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String arg : split)
        {
            sb.append("\"").append(arg).append("\" ");
        }
        return sb.toString();
    }
}
