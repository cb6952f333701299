/*
 * Serializes as a plain JSON array of KeyValue objects, with no wrapper object.
 */
package io.swagger.model;

import java.util.ArrayList;

/**
 * A JSON array of named parameters.
 */
public class KeyValueListResult extends ArrayList<KeyValue> {
  private static final long serialVersionUID = 1L;
}
