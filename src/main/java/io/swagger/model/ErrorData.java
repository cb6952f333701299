/*
 * A Jackson bean for one error entry: a message, an id and an item, plus an optional file, line
 * and column position.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One error of an API answer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorData   {
  /**
   * Every field starts null. NON_NULL on the class leaves unset fields out, so
   * ApiValidationService's errors serialize with only message and item.
   */
  @JsonProperty("message")
  private String message = null;

  @JsonProperty("id")
  private String id = null;

  @JsonProperty("item")
  private String item = null;

  @JsonProperty("file")
  private String file = null;

  /**
   * Boxed Integer, so an unknown line or column stays null and is omitted rather than written as
   * 0.
   */
  @JsonProperty("line")
  private Integer line = null;

  @JsonProperty("col")
  private Integer col = null;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getItem() {
    return item;
  }

  public void setItem(String item) {
    this.item = item;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
  }

  public Integer getLine() {
    return line;
  }

  public void setLine(Integer line) {
    this.line = line;
  }

  public Integer getCol() {
    return col;
  }

  public void setCol(Integer col) {
    this.col = col;
  }
}
