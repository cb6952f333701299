package com.zaldetra.controlm.services.provision.OsActions;

import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.nio.file.Paths;

public abstract class BaseOsActions {
    private static final ProvisionLogger log = ProvisionLogger.getLogger(BaseOsActions.class.getName());

    /**
     * Each OS type will implement how to get the location (path on file
     * system) in which the agent was installed
     * 
     * @return - location of agent
     * @throws ProvisionException
     */
    public abstract String getAgentInstallPath(String agInstance) throws ProvisionException;

    /**
     * Get the full path of a binary in the agent's exe folder
     * 
     * @return name of executable
     * @throws ProvisionException 
     */
    public String getExeFullName(String exeName, String agInstance) throws ProvisionException {
        // Resolves <install path>/exe/<exeName>, e.g. "/home/u/ctm" and "x" give
        // "/home/u/ctm/exe/x". A relative install path is made absolute against the working
        // directory.
        String exeCommand = Paths.get(getAgentInstallPath(agInstance), "exe", exeName).toAbsolutePath().toString();
        log.debug("exe fill name {}", exeCommand);
        return exeCommand;
    }

    /**
     * get location of uninstall folder - according to OS type
     * @return folder location
     * @throws Exception
     */
    public abstract String getUninstallFolder() throws Exception;
  
    /**
     * Set agent service state
     * @param state
     * @throws ProvisionException 
     */
    public abstract void setAgentStateTo(AgentState state)  throws ProvisionException;
}
