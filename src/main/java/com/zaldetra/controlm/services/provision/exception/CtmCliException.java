/*
 * Checked exception for CLI failures that holds a list of ErrorData and an exit code, and builds
 * its message from the first error when one exists.
 */
package com.zaldetra.controlm.services.provision.exception;

import io.swagger.model.ErrorData;

import java.util.ArrayList;
import java.util.List;

public class CtmCliException extends Exception {
	public static final int NODEID_ALREADY_EXIST = 50;
	public static final int REMOTEHOST_ALREADY_EXIST = 150;
	public static final int CONNECTION_TIMEOUT = 160;
	public static final int PERMISSION_DENIED = 403;
	private static final long serialVersionUID = 637377858460424882L;

	private int exitCode;
	List<ErrorData> errors;

	public CtmCliException(String message, List<ErrorData> errors) {
		super(message);
		this.errors = errors != null ? errors : new ArrayList<ErrorData>();
		exitCode = 1;
	}

	/**
	 * Wraps msg in a single ErrorData; exitCode is not set here, so it stays 0 unless setExitCode
	 * is called afterwards.
	 */
	public CtmCliException(String string, String msg) {
		super(string);
		errors = new ArrayList<>();
		errors.add(new ErrorData());
		errors.get(0).setMessage(msg);
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int code) {
		exitCode = code;
	}

	@Override
	public String getMessage() {
		// For example, a first error message "x" with exit code 1 gives "x (rc=1)".
		if ((errors != null) && (!errors.isEmpty())) {
			return errors.get(0).getMessage() + " (rc="+getExitCode()+")";
		}
		return super.getMessage() + " (rc="+getExitCode()+")";
	}
}
