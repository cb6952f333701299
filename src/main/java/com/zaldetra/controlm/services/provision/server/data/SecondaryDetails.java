/*
 * Holds a secondary server's host name and five ports read from JSON. Its getters reuse the same
 * ctm.* SilentFileField keys as CtmConfiguration, and as there, the host name getter falls back to
 * the local host name when none was set. No setter here is Mandatory and there is no
 * high-availability port, so every value is optional.
 */
package com.zaldetra.controlm.services.provision.server.data;

import com.zaldetra.controlm.services.provision.helpers.NetworkHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SecondaryDetails implements Serializable {
	private static final long serialVersionUID = -4087063772316129835L;
	/**
	 * Read from the HostName key with a capital N, whereas CtmConfiguration reads Hostname.
	 */
	private String hostName;
	private Integer controlMEMTcpIpPort;
	private Integer iPCPort;
	private Integer configurationAgentPort;
	private Integer serverToAgentPort;
	private Integer agentToServerPort;

	public SecondaryDetails() {
		super();
	}

	@SilentFileField("ctm.hostname")
	public String getHostName() {
		// The fallback is computed on each call and never stored, so repeated calls reach
		// NetworkHelper each time.
		return hostName != null ? hostName : NetworkHelper.getHostname();
	}

	@JsonProperty("HostName")
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@SilentFileField("ctm.em.tcp.port")
	public Integer getControlMEMTcpIpPort() {
		return controlMEMTcpIpPort;
	}

	@JsonProperty("ControlMEMTcpIpPort")
	public void setControlMEMTcpIpPort(Integer controlMEMTcpIpPort) {
		this.controlMEMTcpIpPort = controlMEMTcpIpPort;
	}

	@SilentFileField("ctm.icp.port")
	public Integer getIPCPort() {
		return iPCPort;
	}

	@JsonProperty("IPCPort")
	public void setIPCPort(Integer iPCPort) {
		this.iPCPort = iPCPort;
	}

	@SilentFileField("ctm.ca.port")
	public Integer getConfigurationAgentPort() {
		return configurationAgentPort;
	}

	@JsonProperty("ConfigurationAgentPort")
	public void setConfigurationAgentPort(Integer configurationAgentPort) {
		this.configurationAgentPort = configurationAgentPort;
	}

	@SilentFileField("ctm.server.to.agent.port")
	public Integer getServerToAgentPort() {
		return serverToAgentPort;
	}

	@JsonProperty("ServerToAgentPort")
	public void setServerToAgentPort(Integer serverToAgentPort) {
		this.serverToAgentPort = serverToAgentPort;
	}

	@SilentFileField("ctm.agent.to.server.port")
	public Integer getAgentToServerPort() {
		return agentToServerPort;
	}

	@JsonProperty("AgentToServerPort")
	public void setAgentToServerPort(Integer agentToServerPort) {
		this.agentToServerPort = agentToServerPort;
	}

}
