/*
 * Turns textual commands of the form AgentState.<name> into a state change of the agent service
 * through OsActions.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.OsActions.OsActions;
import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallJavaActions
{
  private static final Logger log = LoggerFactory.getLogger(InstallJavaActions.class.getName());

  static final String SET_AGENT_SERVICE = "AgentState.";
  
  public static void callMethod(String commandToExecute) throws ProvisionException {

    // The prefix is removed and the rest must be an exact AgentState name; an unknown name or a
    // failed state change becomes a ProvisionException with code 2844, while any other prefix
    // raises IllegalArgumentException.
    if (commandToExecute.startsWith(SET_AGENT_SERVICE)) {
      try {
        AgentState state = AgentState.valueOf(commandToExecute.replace(SET_AGENT_SERVICE, ""));
        OsActions.inst().setAgentStateTo(state);
      } catch (Exception e) {
        log.warn("error setting agent service to {}", commandToExecute);
        throw new ProvisionException(e.getMessage(), 2844);
      }
    } else {
      throw new IllegalArgumentException(commandToExecute + " is not supported, please check InstallJavaActions class");
    }
  }
  
}
