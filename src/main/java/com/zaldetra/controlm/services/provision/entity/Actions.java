/*
 * Enumerates the provisioning actions, each bound to the lowercase text users give, and converts
 * between the two. Lookup is a linear exact-match scan that returns null for unknown text, and
 * SaaS actions are spotted only by the saas_ prefix.
 */
package com.zaldetra.controlm.services.provision.entity;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

public enum Actions
{

	SAAS_IMAGE( "saas_image" ), SAAS_SETUP( "saas_setup" ), SAAS_INSTALL( "saas_install" ),

	IMAGE( "image" ), REMOVE_IMAGE( "remove" ), SAAS_REMOVE_IMAGE( "saas_remove" ),

	INSTALL( "install" ), UNINSTALL( "uninstall" ), SAAS_UNINSTALL( "saas_uninstall" ), CTM_UNINSTALL( "ctm_uninstall" ),

	SETUP( "setup" ), CTM_SETUP( "ctm_setup" ), CTM_INSTALL( "ctm_install" ),
	
	AGENT_UPDATE( "saas_agent_update" );
	

	private final static ProvisionLogger logger = ProvisionLogger.getLogger( Actions.class.getName( ) );

	private final String action;

	Actions( String act )
	{
		this.action = act;
	}

	public String getAction( )
	{
		return this.action;
	}

	/**
	 * Joins the texts in declaration order with comma and space, starting saas_image, saas_setup.
	 */
	public static String usageString( )
	{
		boolean first = true;
		StringBuilder sb = new StringBuilder( );
		for ( Actions act : Actions.values( ) )
		{
			if ( !first )
			{
				sb.append( ", " );
			}
			else
			{
				first = false;
			}
			sb.append( act.getAction( ) );
		}

		return sb.toString( );
	}

	public static boolean isExist( String action )
	{
		return toAction( action ) != null;
	}

	/**
	 * Case-sensitive and exact, so Image or null gives null.
	 */
	public static Actions toAction( String action )
	{
		for ( Actions act : Actions.values( ) )
		{
			if ( act.getAction( ).equals( action ) )
			{
				return act;
			}
		}

		return null;
	}

	public static boolean isSaasAction( String action )
	{
		// Checks the prefix only, so the text need not be a known action; null throws
		// NullPointerException. AGENT_UPDATE counts as SaaS through its saas_agent_update text.
		boolean isSaas = action.startsWith( "saas_" );
		logger.debug( "is saas action:{}", isSaas );

		return isSaas;
	}

	public boolean isSaasAction( )
	{
		return isSaasAction( this.getAction( ) );
	}

}
