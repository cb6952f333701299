/*
 * Checked exception carrying a message and an integer exit code, fixed at construction and read
 * back through getExitCode.
 */
package com.zaldetra.controlm.services.provision;

public class ProvisionException extends Exception {
  private static final long serialVersionUID = 527278773861888032L;

  private int exitCode;

  public ProvisionException(String msg, int code) {
    super(msg);
    exitCode = code;
  }

  public int getExitCode() {
    return exitCode;
  }
}
