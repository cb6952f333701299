/*
 * A Jackson bean with one message field, the base that AddRemoveSuccessData and
 * AgentsInGroupSuccessData extend.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The message of a successful API answer.
 */
public class SuccessData   {
  @JsonProperty("message")
  private String message = null;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
