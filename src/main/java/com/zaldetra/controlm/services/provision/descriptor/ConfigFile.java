/*
 * Serializable holder for the image location that Jackson reads from the ImagesLocation key.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ConfigFile implements Serializable
{
	
	private static final long serialVersionUID = 5100453721226742906L;

	@JsonProperty( "ImagesLocation" )
	public String location;

}
