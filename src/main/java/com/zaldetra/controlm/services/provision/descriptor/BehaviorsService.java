/*
 * Loads each behavior resource under behaviors once, on the first inst call, parses it into a
 * BaseBehavior and keeps it in a map that the delivery mode searches when a product's behavior is
 * requested. File names come from the running jar's entries or, when resources sit in a plain
 * folder, from that directory. Static helpers spot IF product names and build the IF behavior key
 * for the current OS.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BehaviorsService
{
	
	private static final ProvisionLogger logger = ProvisionLogger.getLogger( BehaviorsService.class.getName( ) );

	/**
	 * Keyed by the first two dot-separated parts of each file name, so a.b.json is stored as a.b.
	 */
	private final Map<String, BaseBehavior> behaviors = new HashMap<String, BaseBehavior>( );

	private static BehaviorsService inst;

	public static final String IF_SUFFIX = ".ctmai";

	private static final String IF_ZIP_PREFIX = "IF";
	
	private BehaviorsService( )
	{
	}

	public static BehaviorsService inst( ) throws URISyntaxException, IOException
	{
		// The instance is stored before load runs, so if load throws, later calls return that same
		// instance without loading again.
		if ( inst == null )
		{
			inst = new BehaviorsService( );
			inst.load( );
		}

		return inst;
	}

	public void load( ) throws URISyntaxException, IOException
	{
		String[] behaviorList = null;
		try
		{
			URI uri = BehaviorsService.class.getClassLoader( ).getResource( "behaviors" ).toURI( );

			// A jar URI cannot be turned into a File path, so the jar's entries are scanned
			// instead.
			if ( "jar".equals( uri.getScheme( ) ) )
			{
				behaviorList = listBehavoirInJar( );
			}
			else
			{
				logger.debug( "running from eclipse" );
				Path myPath = Paths.get( uri );
				File folder = myPath.toFile( );
				behaviorList = folder.list( );
			}
			for ( String behaviorFile : behaviorList )
			{
				logger.debug( "loading behavior file:{}", behaviorFile );
				BaseBehavior behavior = JacksonUtils.jacksonParse( "behaviors/" + behaviorFile );
				String[] names = behaviorFile.split( "\\." );
				// A file name with no dot throws ArrayIndexOutOfBoundsException here; a name with
				// more parts, such as a.b.c.json, still keys as a.b.
				behaviors.put( names[0] + "." + names[1], behavior );
			
				logger.debug( "behavior file:{} was loaded", behaviorFile );
			}

		}
		catch ( IOException e )
		{
			logger.error( "failed to parse internal input file behaviors", e );
			throw e;
		}
		logger.debug( "successfully parsed internal behavior files" );
	}

	private String[] listBehavoirInJar( ) throws IOException
	{
		CodeSource codeSource = BehaviorsService.class.getProtectionDomain( ).getCodeSource( );
		List<String> list = new ArrayList<String>( );
		// With no code source the list stays empty and load stores nothing.
		if ( codeSource != null )
		{
			URL jar = codeSource.getLocation( );
			ZipInputStream zip = new ZipInputStream( jar.openStream( ) );
			ZipEntry entry;
			while ( ( entry = zip.getNextEntry( ) ) != null )
			{
				String entryName = entry.getName( );
				if ( entryName.matches( "behaviors/.+" ) )
				{
					list.add( entryName.replace( "behaviors/", "" ) );
				}
			}
		}

		return list.toArray( new String[list.size( )] );
	}

	public BaseBehavior getBahavior( String product )
	{
		return  DeliveryModeAbstract.inst().getBehavior( behaviors, product );
	}

	public static boolean isIF( String product )
	{
		// True for names ending in .ctmai, or starting with IF and ending in zip, such as
		// IF_x.zip; null throws NullPointerException.
		return product.endsWith( IF_SUFFIX ) || ( product.startsWith( IF_ZIP_PREFIX ) && product.endsWith( "zip" ) );
	}

	public static String getIfBehaviorName( )
	{
		return String.format( "%s.%s", IF_ZIP_PREFIX, CliOptionsDescriptor.inst( ).getOs( ) );
	}

}
