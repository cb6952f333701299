/*
 * Checked exception that pairs a message with an exit code, fixed at construction and read through
 * getExitCode.
 */
package com.zaldetra.controlm.services.provision.exception;

public class ProvisionException
extends Exception {
	private static final long serialVersionUID =
			527278773861888032L;
	private final int exitCode;
	
	public ProvisionException(String msg, int exitCode) {
		super(msg);
		this.exitCode = exitCode;
	}
	public int getExitCode() {
		return this.exitCode;
	}
}
