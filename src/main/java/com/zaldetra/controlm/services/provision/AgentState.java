/*
 * Three requested agent states: start, stop or restart.
 */
package com.zaldetra.controlm.services.provision;

public enum AgentState { START ,STOP, RESTART }
