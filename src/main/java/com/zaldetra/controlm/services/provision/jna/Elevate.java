package com.zaldetra.controlm.services.provision.jna;

import com.zaldetra.controlm.services.provision.ICommandStdCallback;
import com.zaldetra.controlm.services.provision.ProvisioningMainUsingDescriptor;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.apache.commons.exec.ExecuteException;

/**
 * 
 *         Elevate - Windows runas simulation, ShellExecuteEx based
 *
 */
public class Elevate {
	
	private static final ProvisionLogger logger =  ProvisionLogger.getLogger(Elevate.class.getName());

	/**
	 * execute command as administrator.<br>
	 * the commandCallback can be used for checking the command output.<br>
	 * when it is set, the command output will be redirected into file.<br>
	 * the callback will be called with the all content of the current output,
	 * until the command ends.
	 * 
	 * @param command the executable to run
	 * @param args the command arguments, may be null
	 * @param commandCallback receives the command output, may be null
	 * @return the command exit code
	 * @throws ExecuteException when the elevated execution could not be started
	 */
	public static int executeAsAdministrator(String command, String args, ICommandStdCallback commandCallback) throws ExecuteException {
		logger.debug("running command {} {} as admin", command, args);
		
		int rc=0;		
		File output = new File(ProvisioningMainUsingDescriptor.tempDir.toFile(), "elevate_output.out");
		Shell32X.SHELLEXECUTEINFO execInfo = new Shell32X.SHELLEXECUTEINFO();
		execInfo.lpFile = new WString(command);

		boolean bResult;

		if (commandCallback != null) {
			if (args == null) {
				// A null args is replaced by an empty string so the redirection can be appended to
				// it.
				args = new String();
			}
			// Both stdout and stderr are redirected to the output file, so the callback can follow
			// the command while it runs.
			args += " > " + output.getAbsolutePath() + " 2<&1";
			logger.debug("callback to handle output exist, adding stdout & stderr redictions");
			
		}
		
		if (args != null) {
			execInfo.lpParameters = new WString(args);
		}
		
		execInfo.nShow = 0; // SW_HIDE;
		// SEE_MASK_NOCLOSEPROCESS keeps hProcess valid after the call, and both waiting branches
		// need it.
		execInfo.fMask = 64; // SEE_MASK_NOCLOSEPROCESS
		execInfo.lpVerb = new WString("runas");

		logger.debug("running command as admin");
		bResult = Shell32X.INSTANCE.ShellExecuteEx(execInfo);

		if (!bResult) {
			int lastError = Kernel32.INSTANCE.GetLastError();
			String errorMessage = Kernel32Util.formatMessageFromLastErrorCode(lastError);
			logger.warn("error calling command {}, rc:{}", errorMessage, lastError);
			// hInstApp holds the ShellExecuteEx status and is added next to the Win32 error.
			throw new ExecuteException("Error performing elevation: " + lastError + ": " + errorMessage + " (apperror=" + execInfo.hInstApp + ")", lastError);			
		}

		logger.debug("command started,  waiting to end");
		IntByReference exitCode = new IntByReference();
		String outStr;
		if (commandCallback != null) {
		
			logger.debug("reading output file while waiting for command to end");
			do {				
				// If the exit code cannot be queried, the loop stops and rc keeps its last value,
				// which is 0 on the first pass.
				if (!Kernel32.INSTANCE.GetExitCodeProcess(execInfo.hProcess, exitCode)) {
					break;
				} 
			try {
					outStr = Files.readString(output.toPath());
				} catch (NoSuchFileException e) {
					logger.debug("output file not created yet, it is ok");
					outStr = "";
				} catch (IOException e) {
					logger.warn("error reading output redirction file {} - {}", output.toString(), e.getMessage());
					outStr = "";
				}
				
					// The callback gets the whole file content on each pass, not just what was
					// added since the last pass.
					commandCallback.newOutputArrived(outStr);
				try { Thread.sleep(50);} catch (InterruptedException e) {}
				rc= exitCode.getValue();		
			} while (rc == 259); // STILL_ACTIVE
		} else {
			logger.debug("no output handing, waiting for command to end");
			Kernel32.INSTANCE.WaitForSingleObject(execInfo.hProcess, Kernel32.INFINITE);
			Kernel32.INSTANCE.GetExitCodeProcess(execInfo.hProcess, exitCode);
			rc= exitCode.getValue();
		}
		logger.debug("command ended, rc:{}", rc);

		return rc;
	}

	public static void executeAsAdministrator(String command, String args) throws ExecuteException {
		executeAsAdministrator(command, args, null);
	}
}
