/*
 * A Jackson bean carrying one tokenValue string, which stays null until setTokenValue is called.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The agent token API answer.
 */
public class TokenDataResponse   {
  @JsonProperty("tokenValue")
  private String tokenValue = null;

  public String getTokenValue() {
    return tokenValue;
  }

  public void setTokenValue(String tokenValue) {
    this.tokenValue = tokenValue;
  }
}
