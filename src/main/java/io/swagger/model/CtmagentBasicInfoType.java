/*
 * Holds basic connection details of an agent: two port numbers, several descriptive strings and a
 * list of IP address strings. Jackson maps it to and from JSON through the @JsonProperty keys.
 * Each property has a fluent method that returns this, plus a getter and a setter, and the address
 * list also has a lazy add method. equals, hashCode and toString cover all eight fields in the
 * same order.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CtmagentBasicInfoType {
    
  /**
   * The ports are boxed Integer values so that an unset port stays null and can be told apart from
   * 0.
   */
  @JsonProperty("serverToAgentPortNumber")
  private Integer serverToAgentPortNumber = null;

  @JsonProperty("agentToServerPortNumber")
  private Integer agentToServerPortNumber = null;

  /**
   * The string fields are stored exactly as given, with no check of case, allowed values or
   * format.
   */
  @JsonProperty("persistentConnection")
  private String persistentConnection = null;

  @JsonProperty("tcpsslServerMode")
  private String tcpsslServerMode = null;

  @JsonProperty("protocolVersion")
  private String protocolVersion = null;

  @JsonProperty("agentStatus")
  private String agentStatus = null;

  @JsonProperty("communicationProtocol")
  private String communicationProtocol = null;

  /**
   * Stays null until it is set or until addIpAddressesListItem creates it. A getter call on a
   * fresh instance therefore returns null, not an empty list.
   */
  @JsonProperty("ipAddressesList")
  private List<String> ipAddressesList = null;

  /**
   * Each fluent method assigns its field and returns the same instance, so calls can be chained,
   * as in new CtmagentBasicInfoType().agentStatus(s).addIpAddressesListItem(ip).
   */
  public CtmagentBasicInfoType serverToAgentPortNumber(Integer serverToAgentPortNumber) {
    this.serverToAgentPortNumber = serverToAgentPortNumber;
    return this;
  }

  
  @ApiModelProperty("server to agent port number")
  public Integer getServerToAgentPortNumber() {
    return serverToAgentPortNumber;
  }
  public void setServerToAgentPortNumber(Integer serverToAgentPortNumber) {
    this.serverToAgentPortNumber = serverToAgentPortNumber;
  }

  public CtmagentBasicInfoType agentToServerPortNumber(Integer agentToServerPortNumber) {
    this.agentToServerPortNumber = agentToServerPortNumber;
    return this;
  }

  
  @ApiModelProperty("agent to server port number")
  public Integer getAgentToServerPortNumber() {
    return agentToServerPortNumber;
  }
  public void setAgentToServerPortNumber(Integer agentToServerPortNumber) {
    this.agentToServerPortNumber = agentToServerPortNumber;
  }

  public CtmagentBasicInfoType persistentConnection(String persistentConnection) {
    this.persistentConnection = persistentConnection;
    return this;
  }

  
  @ApiModelProperty("is Server-Agent connection transient or perssistent")
  public String getPersistentConnection() {
    return persistentConnection;
  }
  public void setPersistentConnection(String persistentConnection) {
    this.persistentConnection = persistentConnection;
  }

  public CtmagentBasicInfoType tcpsslServerMode(String tcpsslServerMode) {
    this.tcpsslServerMode = tcpsslServerMode;
    return this;
  }

  
  @ApiModelProperty("is connection TCP or SSL")
  public String getTcpsslServerMode() {
    return tcpsslServerMode;
  }
  public void setTcpsslServerMode(String tcpsslServerMode) {
    this.tcpsslServerMode = tcpsslServerMode;
  }

  public CtmagentBasicInfoType protocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
    return this;
  }

  
  @ApiModelProperty("communication protocol version of the Server-Agent")
  public String getProtocolVersion() {
    return protocolVersion;
  }
  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public CtmagentBasicInfoType agentStatus(String agentStatus) {
    this.agentStatus = agentStatus;
    return this;
  }

  
  @ApiModelProperty("the Agent's status message")
  public String getAgentStatus() {
    return agentStatus;
  }
  public void setAgentStatus(String agentStatus) {
    this.agentStatus = agentStatus;
  }

  public CtmagentBasicInfoType communicationProtocol(String communicationProtocol) {
    this.communicationProtocol = communicationProtocol;
    return this;
  }

  
  @ApiModelProperty("The communication protocol used by the agent")
  public String getCommunicationProtocol() {
    return communicationProtocol;
  }
  public void setCommunicationProtocol(String communicationProtocol) {
    this.communicationProtocol = communicationProtocol;
  }

  /**
   * Keeps the given list reference itself, so the caller and this object share one list.
   */
  public CtmagentBasicInfoType ipAddressesList(List<String> ipAddressesList) {
    this.ipAddressesList = ipAddressesList;
    return this;
  }

  /**
   * Creates an ArrayList only on the first add when the field is null; every later call appends to
   * whatever list the field holds, including one passed to the setter.
   */
  public CtmagentBasicInfoType addIpAddressesListItem(String ipAddressesListItem) {
    if (this.ipAddressesList == null) {
      this.ipAddressesList = new ArrayList<String>();
    }
    this.ipAddressesList.add(ipAddressesListItem);
    return this;
  }

  
  @ApiModelProperty("")
  public List<String> getIpAddressesList() {
    return ipAddressesList;
  }
  public void setIpAddressesList(List<String> ipAddressesList) {
    this.ipAddressesList = ipAddressesList;
  }

  

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison makes instances of subclasses unequal to instances of this class,
    // which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CtmagentBasicInfoType ctmagentBasicInfoType = (CtmagentBasicInfoType) o;
    // Objects.equals calls Integer.equals, so two separately boxed 8443 ports compare equal by
    // value even outside the small Integer cache, where == could fail. Two null fields also count
    // as equal.
    return Objects.equals(serverToAgentPortNumber, ctmagentBasicInfoType.serverToAgentPortNumber) &&
        Objects.equals(agentToServerPortNumber, ctmagentBasicInfoType.agentToServerPortNumber) &&
        Objects.equals(persistentConnection, ctmagentBasicInfoType.persistentConnection) &&
        Objects.equals(tcpsslServerMode, ctmagentBasicInfoType.tcpsslServerMode) &&
        Objects.equals(protocolVersion, ctmagentBasicInfoType.protocolVersion) &&
        Objects.equals(agentStatus, ctmagentBasicInfoType.agentStatus) &&
        Objects.equals(communicationProtocol, ctmagentBasicInfoType.communicationProtocol) &&
        Objects.equals(ipAddressesList, ctmagentBasicInfoType.ipAddressesList);
  }

  @Override
  public int hashCode() {
    // Uses the same eight fields as equals. With every field null, the result is 31^8 wrapped to
    // 32 bits, which is -1807454463, so the sum overflows but stays deterministic.
    return Objects.hash(serverToAgentPortNumber, agentToServerPortNumber, persistentConnection, tcpsslServerMode, protocolVersion, agentStatus, communicationProtocol, ipAddressesList);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CtmagentBasicInfoType {\n");
    
    sb.append("    serverToAgentPortNumber: ").append(toIndentedString(serverToAgentPortNumber)).append("\n");
    sb.append("    agentToServerPortNumber: ").append(toIndentedString(agentToServerPortNumber)).append("\n");
    sb.append("    persistentConnection: ").append(toIndentedString(persistentConnection)).append("\n");
    sb.append("    tcpsslServerMode: ").append(toIndentedString(tcpsslServerMode)).append("\n");
    sb.append("    protocolVersion: ").append(toIndentedString(protocolVersion)).append("\n");
    sb.append("    agentStatus: ").append(toIndentedString(agentStatus)).append("\n");
    sb.append("    communicationProtocol: ").append(toIndentedString(communicationProtocol)).append("\n");
    sb.append("    ipAddressesList: ").append(toIndentedString(ipAddressesList)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text "null" rather than causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    // Each newline inside the nested text gains four spaces, so "x\ny" becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }
}
