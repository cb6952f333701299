package io.swagger.model;

/**
 * An agent of a group.
 */
public class AgentInGroupParams {
}
