/*
 * Holds a single array1 member, which stays null when the JSON leaves it out.
 */
package test.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An object whose member is an array of simple objects.
 */
public class ObjectWithArray1   {
  @JsonProperty("array1")
  private List<ObjectSimple1> array1 = null;
}
