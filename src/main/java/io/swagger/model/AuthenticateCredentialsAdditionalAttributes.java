/*
 * Holds one string name and value pair bound to JSON through Jackson, with fluent setters that
 * return this for chaining next to plain bean setters. Each field is annotated so that an explicit
 * JSON null fails binding and a null value is left out when serializing; equals, hashCode and
 * toString all use both fields.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

@Validated
@NotUndefined
public class AuthenticateCredentialsAdditionalAttributes   {
  @JsonProperty("attrname")
          @JsonInclude(value = JsonInclude.Include.NON_ABSENT)
  @JsonSetter(nulls = Nulls.FAIL)
  private String attrname = null;

  @JsonProperty("attrvalue")
          @JsonInclude(value = JsonInclude.Include.NON_ABSENT)
  @JsonSetter(nulls = Nulls.FAIL)
  private String attrvalue = null;

  /**
   * Returns this so calls chain, for example new
   * AuthenticateCredentialsAdditionalAttributes().attrname("a").attrvalue("b").
   */
  public AuthenticateCredentialsAdditionalAttributes attrname(String attrname) {
    this.attrname = attrname;
    return this;
  }

  /**
   * Get attrname
   * @return attrname
   **/
          @ApiModelProperty(value = "")
  
  public String getAttrname() {
    return attrname;
  }

  public void setAttrname(String attrname) {
    this.attrname = attrname;
  }

  public AuthenticateCredentialsAdditionalAttributes attrvalue(String attrvalue) {
    this.attrvalue = attrvalue;
    return this;
  }

  /**
   * Get attrvalue
   * @return attrvalue
   **/
          @ApiModelProperty(value = "")
  
  public String getAttrvalue() {
    return attrvalue;
  }

  public void setAttrvalue(String attrvalue) {
    this.attrvalue = attrvalue;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() instead of using instanceof means a subclass instance never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AuthenticateCredentialsAdditionalAttributes authenticateCredentialsAdditionalAttributes = (AuthenticateCredentialsAdditionalAttributes) o;
    return Objects.equals(this.attrname, authenticateCredentialsAdditionalAttributes.attrname) &&
        Objects.equals(this.attrvalue, authenticateCredentialsAdditionalAttributes.attrvalue);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields equals compares, so equal objects always produce the same hash.
    return Objects.hash(attrname, attrvalue);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AuthenticateCredentialsAdditionalAttributes {\n");
    
    sb.append("    attrname: ").append(toIndentedString(attrname)).append("\n");
    sb.append("    attrvalue: ").append(toIndentedString(attrvalue)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // A value of "a\nb" is shown as "a\n    b", keeping continuation lines aligned under the field
    // label.
    return o.toString().replace("\n", "\n    ");
  }
}
