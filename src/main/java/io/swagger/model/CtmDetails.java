/*
 * A Jackson bean naming one server and its host; both fields stay null until set.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A server as listed by the servers API.
 */
public class CtmDetails   {
  @JsonProperty("name")
  private String name = null;

  @JsonProperty("host")
  private String host = null;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  /**
   * Prints unset fields as null, for example CtmDetails {name: ctm1, host: null}.
   */
  @Override
  public String toString() {
    return "CtmDetails {name: " + name + ", host: " + host + "}";
  }
}
