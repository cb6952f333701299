/*
 * Jackson-mapped image descriptor: its OS from the OS key and the installer names listed under
 * Installers.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class ImagesDescriptor implements Serializable
{
	
	private static final long serialVersionUID = -4060512803358545568L;
	@JsonProperty( "OS" )
	public String os;
	@JsonProperty( "Installers" )
	public List<String> imageList;

}
