/*
 * Lists the agent states START, STOP and RESTART.
 */
package com.zaldetra.controlm.services.provision.entity;

public enum AgentState 
{
	START,
	STOP,
	RESTART
}
