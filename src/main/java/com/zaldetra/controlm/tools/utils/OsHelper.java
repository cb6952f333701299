package com.zaldetra.controlm.tools.utils;

/**
 * A helper to gather OS related properties.
 */
public class OsHelper {

  /**
   * Matches any lowercased os.name containing "win", so Cygwin and MinGW count as Windows.
   */
  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }
}
