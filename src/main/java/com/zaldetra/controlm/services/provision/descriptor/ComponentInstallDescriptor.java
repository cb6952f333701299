/*
 * Jackson binds one component's install instructions: download URL, install command, input file
 * name, and default values as a string map.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ComponentInstallDescriptor implements Serializable {
	
	private static final long serialVersionUID = -4060512803358543568L;
	
	@JsonProperty("DownloadUrl")
	public String downloadUrl;
	
	@JsonProperty("InstallCommand")
	public String installCommand;
	
	@JsonProperty("InstallInputFile")
	public String installInputFile;
	
	@JsonProperty("InstallationDefaultValues")
	public ComponentInstalDefaultValuesDescriptor installationDefaultValues;
	
	/**
	 * Explicit no-arg constructor Jackson uses before assigning the public fields.
	 */
	public ComponentInstallDescriptor(){}

}
