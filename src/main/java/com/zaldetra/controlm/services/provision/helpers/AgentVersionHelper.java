package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.AgentUpdater;
import com.zaldetra.controlm.services.provision.EMComponent;
import com.zaldetra.controlm.services.provision.EMComponentVersion;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Utility class to determine installed agent version
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AgentVersionHelper {

    public static final EMComponentVersion MIN_COMMUNICATION_PROTOCOL_VERSION = new EMComponentVersion(9, 0, 27, 0,0);
	private static final ProvisionLogger log =
			ProvisionLogger.getLogger(AgentVersionHelper.class.getName());

	/**
	 * Read the installed component versions and return highest agent version.
	 *
	 * @param agentInstance agent folder where instance is registered
	 * @return the highest agent version as {@link EMComponentVersion} or {@link EMComponentVersion#NO_VERSION} if no agent found
	 * @throws ProvisionException if the installed components cannot be read
	 */
	public static EMComponentVersion getInstalledAgentVersion(String agentInstance) throws ProvisionException {
		// The same instance folder is passed to the reader and to the query for installed
		// components.
		AgentUpdater reader = new AgentUpdater(agentInstance, true,  null);
		return highestAgentVersion(reader.getAllInstalledComponents(agentInstance,false));
	}

	/**
	 * @param components a List of components from which to determine the agent version
     * @return the highest agent {@link com.zaldetra.controlm.services.provision.EMComponentVersion} or
     *  {@link com.zaldetra.controlm.services.provision.EMComponentVersion#NO_VERSION}
     *  if no agent versions are found in the list
     */
	static EMComponentVersion highestAgentVersion(List<EMComponent> components) {
		// Starting at NO_VERSION means an empty list, or one with no agent entries, returns
		// NO_VERSION.
		EMComponentVersion found = EMComponentVersion.NO_VERSION;
		for (EMComponent component : components) {
			// Non-agent components and agents with a null version are skipped and never compared.
			if ((component.getComponentType() == EMComponent.EMComponentType.AGENT) &&
					component.getVersion() != null) {
				if (component.getVersion().isSuperiorTo(found)) {
					found = component.getVersion();
				}
			}
		}
		log.debug("highest installed agent version is {}", found);
		return found;
	}

}
