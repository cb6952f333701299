/*
 * Holds one behavior read from JSON by Jackson, with each annotated JSON key filling the matching
 * public field; BehaviorsService builds one per behavior resource file.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class BaseBehavior
{
	@JsonProperty( "InstallCommand" )
	public String installerCommand;
	@JsonProperty( "InstallInputFile" )
	public String installerInputFile;
	@JsonProperty( "BeforeInstallationCommand" )
	public Map<String, String> beforeInstallCommands;
	@JsonProperty( "AfterInstallationCommand" )
	public Map<String, String> afterInstallCommands;
	@JsonProperty( "SelfExtract" )
	public String selfExtractCommand;
	@JsonProperty( "Comment" )
	public String comment;
	@JsonProperty( "ExtractLocation" )
	public String extractLocation;
	/**
	 * Boxed Booleans, so a key absent from the JSON leaves null rather than false.
	 */
	@JsonProperty( "OnlyExtraction" )
	public Boolean onlyExtraction;	
	@JsonProperty( "NoNeedToUncompress" )
	public Boolean noNeedToUncompress;
}
