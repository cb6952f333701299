/*
 * Base for command callbacks. exitCode is volatile, so a value set on one thread is seen by
 * another that polls getExitCode or getExitStatus. Output arrives as the whole text so far, not as
 * increments. name is a plain field with no such guarantee.
 */
package com.zaldetra.controlm.services.provision;

/**
 * The base of the callbacks that CliCommand reports a running command to: the output and error
 * text gathered so far, and the exit code once the command has ended (null while it runs).
 */
public abstract class ICommandStdCallback {

	private String name;

	/**
	 * Set from the executor's thread and polled by the waiting one.
	 */
	protected volatile Integer exitCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getExitCode() {
		return exitCode;
	}

	public void setExitCode(Integer exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * "running" until an exit code is set, then "success" for 0 and "failure" for any other code.
	 */
	public String getExitStatus() {
		if (exitCode == null) {
			return "running";
		}
		// For example, an exit code of 2 gives "failure"; negative codes are failures too.
		return exitCode == 0 ? "success" : "failure";
	}

	/**
	 * @param out all standard output of the command so far
	 */
	public abstract void newOutputArrived(String out);

	/**
	 * @param err all error output of the command so far
	 */
	public abstract void newErrArrived(String err);
}
