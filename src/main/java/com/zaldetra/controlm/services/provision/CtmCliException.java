/*
 * Checked exception for failed ctm CLI calls, holding the CLI's error list and an exit code that
 * getMessage appends.
 */
package com.zaldetra.controlm.services.provision;

import io.swagger.model.ErrorData;

import java.util.ArrayList;
import java.util.List;

public class CtmCliException extends Exception {
	public static final int NODEID_ALREADY_EXIST = 50;
	public static final int REMOTEHOST_ALREADY_EXIST = 150;
	public static final int CONNECTION_TIMEOUT = 160;
	private static final long serialVersionUID = 637377858460424882L;
	private int exitCode;

	List<ErrorData> errors;

	public CtmCliException(String string, List<ErrorData> errors) {
		super(string);
		this.errors = errors;
		exitCode = 1;
	}
	
	public CtmCliException(String string, List<ErrorData> errors, int existCode) {
		super(string);
		this.errors = errors;
		this.exitCode = existCode;
	}

	/**
	 * This constructor leaves exitCode at 0 and wraps msg as the only error.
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
	
	public void setExisCode(int code) {
		exitCode = code;
	}

	@Override
	public String getMessage() {
		// Uses only the first error's message, e.g. message timeout with code 160 reads timeout
		// (rc=160).
		return errors.get(0).getMessage()+ " (rc=" + getExitCode() + ")";
	}
}
