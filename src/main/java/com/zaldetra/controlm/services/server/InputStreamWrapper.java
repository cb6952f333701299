/*
 * Reads and skips go straight through FilterInputStream to the wrapped stream; only close and
 * toString behave differently.
 */
package com.zaldetra.controlm.services.server;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream named by the file it comes from (toString gives the name). Closing it leaves the
 * underlying stream open, so an archive can go on to its next entry.
 */
public class InputStreamWrapper extends FilterInputStream {
  private final String name;

  public InputStreamWrapper(InputStream in, String name) {
    super(in);
    this.name = name;
  }

  /**
   * Has an empty body, so whoever owns the wrapped stream must close it; try-with-resources on
   * this wrapper never releases it.
   */
  @Override
  public void close() {
  }

  @Override
  public String toString() {
    return name;
  }
}
