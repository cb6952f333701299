/*
 * Three nullable members of string, integer and boolean type, filled only through Jackson field
 * binding.
 */
package test.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An object of simple members.
 */
public class ObjectSimple1   {
  @JsonProperty("string1")
  private String string1 = null;

  @JsonProperty("int1")
  private Integer int1 = null;

  @JsonProperty("bool1")
  private Boolean bool1 = null;
}
