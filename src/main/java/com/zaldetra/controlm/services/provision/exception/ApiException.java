/*
 * Checked exception that carries a numeric status alongside its message, plus an optional error
 * code that stays null unless the three-argument constructor sets it.
 */
package com.zaldetra.controlm.services.provision.exception;

public class ApiException
extends Exception {
	private int status;
	private Integer errorCode;

	private static final long serialVersionUID = 1L;

	public ApiException(int status, String msg) {
		super(msg);
		this.status = status;
	}
	
	public ApiException(int status, String msg, int rc) {
		super(msg);
		this.status = status;
		this.errorCode = rc;
	}

	public int getStatus() {
		return status;
	}
	
	public Integer getErrorCode() {
		return errorCode;
	}
}
