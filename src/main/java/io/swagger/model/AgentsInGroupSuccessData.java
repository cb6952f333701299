/*
 * Adds an agents list to the inherited success message. Jackson reads the annotated private field
 * although there is no getter.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A successful change of a group, with the agents there are in it after it.
 */
public class AgentsInGroupSuccessData extends SuccessData {
  @JsonProperty("agents")
  private List<AgentInGroupParams> agents = null;

  public void setAgents(List<AgentInGroupParams> agents) {
    this.agents = agents;
  }
}
