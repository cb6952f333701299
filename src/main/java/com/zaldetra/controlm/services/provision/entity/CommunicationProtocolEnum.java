/*
 * TCP or HTTPS, with an equals overload that is true only when the text exactly matches a constant
 * name; null or unknown text gives false.
 */
package com.zaldetra.controlm.services.provision.entity;

public enum CommunicationProtocolEnum
{
	TCP, 
	HTTPS;

	public boolean equals( String other )
	{
		if ( other == null )
		{
			return false;
		}

		try
		{
			final CommunicationProtocolEnum otherE = CommunicationProtocolEnum.valueOf( other );
			return this.equals( otherE );
		}
		catch ( Exception e )
		{
			return false;
		}
	}
}
