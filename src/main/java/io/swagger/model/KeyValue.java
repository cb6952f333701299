/*
 * A Jackson bean for a named parameter, holding its current value and its default value as
 * strings.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named parameter with its value and default value.
 */
public class KeyValue   {
  @JsonProperty("name")
  private String name = null;

  @JsonProperty("value")
  private String value = null;

  /**
   * Serialized as defaultValue next to value. All three fields stay null until set, and this class
   * does not keep value and defaultValue consistent.
   */
  @JsonProperty("defaultValue")
  private String defaultValue = null;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }
}
