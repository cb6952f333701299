/*
 * One environment's endpoint, token and optional user as read from JSON; toString leaves the token
 * out and shows a missing user as saas no user.
 */
package com.zaldetra.controlm.services.provision.env;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Environment implements Serializable
{

	private static final long serialVersionUID = -659582557921274978L;

	@JsonProperty( "endPoint" )
	public String endPoint;
	
	
	@JsonProperty( "token" )
	public String token;

	@JsonProperty( "user" )
	public String user;
	
	public String toString()
	{
		return String.format("end point %s, %s", endPoint, user == null ? "(saas no user)": "user:" + user );
	}	
	
}
