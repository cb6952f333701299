/*
 * Holds the server's host name and port numbers read from JSON; each setter names its JSON key
 * through JsonProperty and each getter carries a dotted key through SilentFileField. The setters
 * of all six ports are Mandatory in every installation mode, while the host name setter has no
 * such mark because its getter falls back to the local host name. All ports are Integer wrappers,
 * so a key missing from the input leaves its field null rather than 0.
 */
package com.zaldetra.controlm.services.provision.server.data;

import com.zaldetra.controlm.services.provision.helpers.NetworkHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CtmConfiguration implements Serializable{
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 6125940706427278403L;
	/**
	 * Stays null when the input has no Hostname key; getHostName then substitutes the local host
	 * name.
	 */
	private String hostName;
	private Integer controlMEMTcpIpPort;
	private Integer iPCPort;
	private Integer configurationAgentPort;
	private Integer serverToAgentPort;
	private Integer agentToServerPort;
	private Integer highAvailabilityPort;
	
	public CtmConfiguration() {
		super();
	}
	
	@SilentFileField("ctm.hostname")
	public String getHostName() {
		// The fallback is never stored, so the field stays null and each call looks the name up
		// again.
		return hostName!=null?hostName:NetworkHelper.getHostname();
	}
	@JsonProperty("Hostname")
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	@SilentFileField("ctm.em.tcp.port")
	public Integer getControlMEMTcpIpPort() {
		return controlMEMTcpIpPort;
	}
	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("ControlMEMTcpIpPort")
	public void setControlMEMTcpIpPort(Integer controlMEMTcpIpPort) {
		this.controlMEMTcpIpPort = controlMEMTcpIpPort;
	}
	
	@SilentFileField("ctm.icp.port")
	public Integer getIPCPort() {
		return iPCPort;
	}
	@JsonProperty("IPCPort")
	@Mandatory(mode=EModeInstallation.AllModes)
	public void setIPCPort(Integer iPCPort) {
		this.iPCPort = iPCPort;
	}
	
	@SilentFileField("ctm.ca.port")
	public Integer getConfigurationAgentPort() {
		return configurationAgentPort;
	}
	
	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("ConfigurationAgentPort")
	public void setConfigurationAgentPort(Integer configurationAgentPort) {
		this.configurationAgentPort = configurationAgentPort;
	}
	
	@SilentFileField("ctm.server.to.agent.port")
	public Integer getServerToAgentPort() {
		return serverToAgentPort;
	}
	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("ServerToAgentPort")
	public void setServerToAgentPort(Integer serverToAgentPort) {
		this.serverToAgentPort = serverToAgentPort;
	}
	
	@SilentFileField("ctm.agent.to.server.port")
	public Integer getAgentToServerPort() {
		return agentToServerPort;
	}
	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("AgentToServerPort")
	public void setAgentToServerPort(Integer agentToServerPort) {
		this.agentToServerPort = agentToServerPort;
	}
	
	@SilentFileField("ctm.high.availability.port")
	public Integer getHighAvailabilityPort() {
		return highAvailabilityPort;
	}
	 
	@Mandatory(mode=EModeInstallation.AllModes)
	@JsonProperty("HighAvailabilityPort")
	public void setHighAvailabilityPort(Integer highAvailabilityPort) {
		this.highAvailabilityPort = highAvailabilityPort;
	}

	@Override
	public String toString() {
		// Reads the raw hostName field rather than getHostName, so an unset host name prints as
		// null instead of the fallback.
		return String.format("hostname=%s, controlMEMTcpIpPort=%s, iPCPort=%s, configurationAgentPort=%s, serverToAgentPort=%s, agentToServerPort=%s, haPort=%s", 
				hostName,
				controlMEMTcpIpPort,
				iPCPort,
				configurationAgentPort,
				serverToAgentPort,
				agentToServerPort,
				highAvailabilityPort);
	}
}
