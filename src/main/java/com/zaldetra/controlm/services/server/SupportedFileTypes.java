/*
 * Matches a file extension against the constant names, ignoring case.
 */
package com.zaldetra.controlm.services.server;

/**
 * File extensions FileHelper processes, in upper case.
 */
public enum SupportedFileTypes {
  XML, JSON, TGZ, GZ, ZIP;

  /**
   * A lower-case "zip" matches ZIP, and a null extension matches nothing, so the result is false.
   */
  public static boolean isSupported(String extension) {
    for (SupportedFileTypes type : values()) {
      if (type.name().equalsIgnoreCase(extension)) {
        return true;
      }
    }
    return false;
  }
}
