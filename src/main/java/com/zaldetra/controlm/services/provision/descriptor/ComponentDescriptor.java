/*
 * Jackson binds one component from capitalized JSON keys: type and version strings plus a nested
 * install descriptor.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ComponentDescriptor implements Serializable {
	
	private static final long serialVersionUID = -6595825190091274978L;
	
	@JsonProperty("Type")
	public String type;
	
	@JsonProperty("Version")
	public String version;
	
	/**
	 * Nested object under "Install"; stays null if the key is absent.
	 */
	@JsonProperty("Install")
	public ComponentInstallDescriptor install;

}
