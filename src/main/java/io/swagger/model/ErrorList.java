/*
 * Wraps the error entries of an answer, serialized as {"errors": [...]}.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of an API answer.
 */
public class ErrorList   {
  /**
   * Starts empty, so callers such as ApiValidationService append through getErrors; setErrors
   * replaces the whole list.
   */
  @JsonProperty("errors")
  private List<ErrorData> errors = new ArrayList<ErrorData>();

  public List<ErrorData> getErrors() {
    return errors;
  }

  public void setErrors(List<ErrorData> errors) {
    this.errors = errors;
  }
}
