/*
 * Collects named Environment entries from JSON, where Jackson's any-setter sends every unmapped
 * key into the map, and tracks which name is current.
 */
package com.zaldetra.controlm.services.provision.env;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CliEnvironments implements Serializable
{
	
	private static final long serialVersionUID = -659582518721274978L;
	
	private Map<String, Environment> envMap = new HashMap<String, Environment>( );

	private String currentEnv;

	/**
	 * A repeated key replaces the earlier entry.
	 */
	@JsonAnySetter
	public void add( String key, Environment env )
	{
		envMap.put( key, env );
	}

	public Environment getEnv(String envName )
	{
		return envMap.get( envName );
	}

	/**
	 * Null when no current name is set or the name matches no stored environment.
	 */
	public Environment getCurrentEnv( )
	{
		return envMap.get( getCurrentEnvName( ) );
	}

	public String getCurrentEnvName( )
	{
		return currentEnv;
	}

	public void setCurrentEnv( String val )
	{
		currentEnv = val;
	}
	
	public String toString()
	{
		return String.format( "current env: %s\n, environments: %s", currentEnv, envMap );
	}
}
