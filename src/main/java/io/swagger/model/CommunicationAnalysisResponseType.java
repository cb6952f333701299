/*
 * Holds the result of a communication analysis as a mutable bean that Jackson reads and writes
 * through the @JsonProperty keys, with Swagger annotations documenting each property. It has one
 * basic-info object and two lists. Each property can be set in three ways: a fluent method that
 * returns this for chaining, a plain setter, or, for the lists, an add method that creates the
 * list on first use. equals, hashCode and toString all read the same three fields, so two
 * instances that are equal also hash the same.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CommunicationAnalysisResponseType {
    
  /**
   * Every field starts as null, so a JSON document that lacks a key leaves that property null, and
   * toString prints it as "null".
   */
  @JsonProperty("basicInfo")
  private CtmagentBasicInfoType basicInfo = null;

  @JsonProperty("ctmagentCtmTestsType")
  private List<CtmagentCtmTestType> ctmagentCtmTestsType = null;

  @JsonProperty("ctmagentStatesChangedType")
  private List<CtmagentStateChangedType> ctmagentStatesChangedType = null;

  public CommunicationAnalysisResponseType basicInfo(CtmagentBasicInfoType basicInfo) {
    this.basicInfo = basicInfo;
    return this;
  }

  
  @ApiModelProperty("")
  public CtmagentBasicInfoType getBasicInfo() {
    return basicInfo;
  }
  public void setBasicInfo(CtmagentBasicInfoType basicInfo) {
    this.basicInfo = basicInfo;
  }

  /**
   * Stores the caller's list reference without copying it, so later changes to that list show up
   * here and in equals and hashCode.
   */
  public CommunicationAnalysisResponseType ctmagentCtmTestsType(List<CtmagentCtmTestType> ctmagentCtmTestsType) {
    this.ctmagentCtmTestsType = ctmagentCtmTestsType;
    return this;
  }

  /**
   * Creates an ArrayList only when the field is still null, then appends to it. If the field holds
   * a list given to the setter, the item goes into that same list, and an unmodifiable list would
   * throw UnsupportedOperationException.
   */
  public CommunicationAnalysisResponseType addCtmagentCtmTestsTypeItem(CtmagentCtmTestType ctmagentCtmTestsTypeItem) {
    if (this.ctmagentCtmTestsType == null) {
      this.ctmagentCtmTestsType = new ArrayList<CtmagentCtmTestType>();
    }
    this.ctmagentCtmTestsType.add(ctmagentCtmTestsTypeItem);
    return this;
  }

  
  @ApiModelProperty("The list of 4 tests executed and their output")
  public List<CtmagentCtmTestType> getCtmagentCtmTestsType() {
    return ctmagentCtmTestsType;
  }
  public void setCtmagentCtmTestsType(List<CtmagentCtmTestType> ctmagentCtmTestsType) {
    this.ctmagentCtmTestsType = ctmagentCtmTestsType;
  }

  public CommunicationAnalysisResponseType ctmagentStatesChangedType(List<CtmagentStateChangedType> ctmagentStatesChangedType) {
    this.ctmagentStatesChangedType = ctmagentStatesChangedType;
    return this;
  }

  /**
   * Works like addCtmagentCtmTestsTypeItem: the list is created lazily, and duplicates and null
   * items are appended as given.
   */
  public CommunicationAnalysisResponseType addCtmagentStatesChangedTypeItem(CtmagentStateChangedType ctmagentStatesChangedTypeItem) {
    if (this.ctmagentStatesChangedType == null) {
      this.ctmagentStatesChangedType = new ArrayList<CtmagentStateChangedType>();
    }
    this.ctmagentStatesChangedType.add(ctmagentStatesChangedTypeItem);
    return this;
  }

  
  @ApiModelProperty("The list of 10 latest Agent's state changed to Unavailable and timestamp")
  public List<CtmagentStateChangedType> getCtmagentStatesChangedType() {
    return ctmagentStatesChangedType;
  }
  public void setCtmagentStatesChangedType(List<CtmagentStateChangedType> ctmagentStatesChangedType) {
    this.ctmagentStatesChangedType = ctmagentStatesChangedType;
  }

  

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass rather than instanceof means an instance of a subclass never equals
    // an instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CommunicationAnalysisResponseType communicationAnalysisResponseType = (CommunicationAnalysisResponseType) o;
    // List equality here follows List.equals, which needs the same elements in the same order, so
    // a reordered list makes the objects unequal.
    return Objects.equals(basicInfo, communicationAnalysisResponseType.basicInfo) &&
        Objects.equals(ctmagentCtmTestsType, communicationAnalysisResponseType.ctmagentCtmTestsType) &&
        Objects.equals(ctmagentStatesChangedType, communicationAnalysisResponseType.ctmagentStatesChangedType);
  }

  @Override
  public int hashCode() {
    // Objects.hash folds the fields as 31*h + field hash, starting at 1. With all three fields
    // null this gives ((1*31+0)*31+0)*31+0 = 29791.
    return Objects.hash(basicInfo, ctmagentCtmTestsType, ctmagentStatesChangedType);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CommunicationAnalysisResponseType {\n");
    
    sb.append("    basicInfo: ").append(toIndentedString(basicInfo)).append("\n");
    sb.append("    ctmagentCtmTestsType: ").append(toIndentedString(ctmagentCtmTestsType)).append("\n");
    sb.append("    ctmagentStatesChangedType: ").append(toIndentedString(ctmagentStatesChangedType)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Indents every line after the first so a nested object's multi-line toString lines up under
    // its field name. For example, "a\nb" becomes "a\n    b".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
