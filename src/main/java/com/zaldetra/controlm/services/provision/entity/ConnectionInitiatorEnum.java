/*
 * Three connection initiator values, with an equals overload that matches exact, case-sensitive
 * constant names and returns false for null or unknown text.
 */
package com.zaldetra.controlm.services.provision.entity;

public enum ConnectionInitiatorEnum
{

	ServerToAgent, 
	AgentToServer, 
	BothAllowed;

	public boolean equals( String other )
	{
		if ( other == null )
		{
			return false;
		}
		
		try
		{
			final ConnectionInitiatorEnum otherE = ConnectionInitiatorEnum.valueOf( other );
			return this.equals( otherE );
		}
		catch ( Exception e )
		{
			return false;
		}
	}
}
