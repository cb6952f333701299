/*
 * Jackson binds the top-level document: an OS string and the component descriptors listed under
 * "Components".
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class ComponentDescriptors {
	
	@JsonProperty("Os")
	public String os;

	@JsonProperty("Components")
	public Collection<ComponentDescriptor> components;
	

	
}
