/*
 * Serializes as a plain JSON array of strings, such as ["a","b"].
 */
package io.swagger.model;

import java.util.ArrayList;

/**
 * A JSON array of strings.
 */
public class StringListResult extends ArrayList<String> {
  private static final long serialVersionUID = 1L;
}
