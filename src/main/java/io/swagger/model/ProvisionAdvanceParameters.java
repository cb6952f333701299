/*
 * Carries optional advanced settings for provisioning an agent: the Java home, connection
 * initiator, tag, protocol, primary and secondary server host names, and server port. Jackson
 * binds the fields through their @JsonProperty keys. Every field starts as null and is changed
 * only through a fluent method that returns this or through its setter, with no checks of the
 * values. equals, hashCode and toString all work over the same seven fields, so equal objects
 * produce equal hashes.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ProvisionAdvanceParameters {
    
  /**
   * Stored as a plain string, with no check that the path exists.
   */
  @JsonProperty("javaHome")
  private String javaHome = null;

  @JsonProperty("connectionInitiator")
  private String connectionInitiator = null;

  @JsonProperty("tag")
  private String tag = null;

  @JsonProperty("communicationProtocol")
  private String communicationProtocol = null;

  @JsonProperty("serverHostName")
  private String serverHostName = null;

  /**
   * The port is an Integer, so null means not given. Unboxing getServerPort() into an int while it
   * is null throws a NullPointerException.
   */
  @JsonProperty("serverPort")
  private Integer serverPort = null;

  @JsonProperty("secondaryServerHostName")
  private String secondaryServerHostName = null;

  public ProvisionAdvanceParameters javaHome(String javaHome) {
    this.javaHome = javaHome;
    return this;
  }

  
  @ApiModelProperty("The JRE that will be used to install and run the agent")
  public String getJavaHome() {
    return javaHome;
  }
  public void setJavaHome(String javaHome) {
    this.javaHome = javaHome;
  }

  /**
   * Accepts any string. The bracketed choices in the property description are not compared against
   * the value here.
   */
  public ProvisionAdvanceParameters connectionInitiator(String connectionInitiator) {
    this.connectionInitiator = connectionInitiator;
    return this;
  }

  
  @ApiModelProperty("Which component is allowed to initiate the connection [ServerToAgent | AgentToServer | BothAllowed]. Parameters start with capital letter.  HIDDEN.")
  public String getConnectionInitiator() {
    return connectionInitiator;
  }
  public void setConnectionInitiator(String connectionInitiator) {
    this.connectionInitiator = connectionInitiator;
  }

  public ProvisionAdvanceParameters tag(String tag) {
    this.tag = tag;
    return this;
  }

  
  @ApiModelProperty("Logical name that is used to label specific Control-M/Agents into a group with a specific authorization level.  HIDDEN.")
  public String getTag() {
    return tag;
  }
  public void setTag(String tag) {
    this.tag = tag;
  }

  /**
   * Stores the protocol text as given. This class does not require host or port fields when a
   * protocol is set.
   */
  public ProvisionAdvanceParameters communicationProtocol(String communicationProtocol) {
    this.communicationProtocol = communicationProtocol;
    return this;
  }

  
  @ApiModelProperty("The communication protocol for the agent. - TCP (default): Requires 'host' and 'port' - HTTPS: Requires 'host' and 'port'. Supported for server version 9.0.27 and up.  HIDDEN. ")
  public String getCommunicationProtocol() {
    return communicationProtocol;
  }
  public void setCommunicationProtocol(String communicationProtocol) {
    this.communicationProtocol = communicationProtocol;
  }

  public ProvisionAdvanceParameters serverHostName(String serverHostName) {
    this.serverHostName = serverHostName;
    return this;
  }

  
  @ApiModelProperty("Control-M/Server name (in case it has an alias or multiple network interfaces).  HIDDEN.")
  public String getServerHostName() {
    return serverHostName;
  }
  public void setServerHostName(String serverHostName) {
    this.serverHostName = serverHostName;
  }

  /**
   * Fluent form of setServerPort. It returns this so several parameters can be set in one
   * expression.
   */
  public ProvisionAdvanceParameters serverPort(Integer serverPort) {
    this.serverPort = serverPort;
    return this;
  }

  
  @ApiModelProperty("Control-M/Server port to communicate with the agent.  HIDDEN.")
  public Integer getServerPort() {
    return serverPort;
  }
  public void setServerPort(Integer serverPort) {
    this.serverPort = serverPort;
  }

  public ProvisionAdvanceParameters secondaryServerHostName(String secondaryServerHostName) {
    this.secondaryServerHostName = secondaryServerHostName;
    return this;
  }

  
  @ApiModelProperty("The secondary Control-M/Server host used in High Availability (HA) configurations.  HIDDEN.")
  public String getSecondaryServerHostName() {
    return secondaryServerHostName;
  }
  public void setSecondaryServerHostName(String secondaryServerHostName) {
    this.secondaryServerHostName = secondaryServerHostName;
  }

  

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass equality, so a subclass instance is never equal to a plain instance of this
    // class, even if every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProvisionAdvanceParameters provisionAdvanceParameters = (ProvisionAdvanceParameters) o;
    // Each field is compared with Objects.equals, which treats two nulls as equal and compares
    // strings and the boxed port by value. As a result, two fresh instances with nothing set are
    // equal.
    return Objects.equals(javaHome, provisionAdvanceParameters.javaHome) &&
        Objects.equals(connectionInitiator, provisionAdvanceParameters.connectionInitiator) &&
        Objects.equals(tag, provisionAdvanceParameters.tag) &&
        Objects.equals(communicationProtocol, provisionAdvanceParameters.communicationProtocol) &&
        Objects.equals(serverHostName, provisionAdvanceParameters.serverHostName) &&
        Objects.equals(serverPort, provisionAdvanceParameters.serverPort) &&
        Objects.equals(secondaryServerHostName, provisionAdvanceParameters.secondaryServerHostName);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields that equals checks. For an instance with all seven fields null,
    // Objects.hash gives 31^7 mod 2^32 = 1742810335.
    return Objects.hash(javaHome, connectionInitiator, tag, communicationProtocol, serverHostName, serverPort, secondaryServerHostName);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ProvisionAdvanceParameters {\n");
    
    // Fields print in declaration order, one per line, each indented four spaces inside the
    // braces.
    sb.append("    javaHome: ").append(toIndentedString(javaHome)).append("\n");
    sb.append("    connectionInitiator: ").append(toIndentedString(connectionInitiator)).append("\n");
    sb.append("    tag: ").append(toIndentedString(tag)).append("\n");
    sb.append("    communicationProtocol: ").append(toIndentedString(communicationProtocol)).append("\n");
    sb.append("    serverHostName: ").append(toIndentedString(serverHostName)).append("\n");
    sb.append("    serverPort: ").append(toIndentedString(serverPort)).append("\n");
    sb.append("    secondaryServerHostName: ").append(toIndentedString(secondaryServerHostName)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text "null".
    if (o == null) {
      return "null";
    }
    // Replacing each newline with a newline plus four spaces indents continuation lines;
    // single-line strings come back unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
