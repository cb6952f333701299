/*
 * Adds a currentItems list to the inherited success message. Jackson reads the annotated private
 * field even though there is no getter.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A successful add or remove, with the items there are after it.
 */
public class AddRemoveSuccessData extends SuccessData {
  @JsonProperty("currentItems")
  private List<String> currentItems = null;

  public void setCurrentItems(List<String> currentItems) {
    this.currentItems = currentItems;
  }
}
