/*
 * Fetches the image descriptor text through the active delivery mode and parses it into
 * ImagesDescriptor, logging each failure with the server or image name before rethrowing. A
 * missing descriptor surfaces as FileNotFoundException, which callers can take as the cue to go on
 * without one. getDescriptorFileContentAsString downloads a URL's content as UTF-8 and turns null,
 * empty or malformed URLs into that same FileNotFoundException.
 */
package com.zaldetra.controlm.services.provision.descriptor;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.helpers.LocalRepoConfiguration;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class DescriptorUtils
{
	private static final ProvisionLogger logger = ProvisionLogger.getLogger( DescriptorUtils.class.getName( ) );

	public static ImagesDescriptor getDescriptorFileData( ) throws Exception
	{
		ImagesDescriptor images;
		try
		{
			String content = DeliveryModeAbstract.inst().getDescriptorFileContentAsString( ) ;
			images = JacksonUtils.jacksonStrParse( content, ImagesDescriptor.class );
		}
		catch ( FileNotFoundException e )
		{
			// Rethrown unchanged; the log names the local artifact repository when one is
			// configured, otherwise the CLI server URL.
			String server = CliOptionsDescriptor.inst( ).getServerURL( );
			if ( LocalRepoConfiguration.inst( ).getLocalRepoForAppArtifacts( ) != null )
			{
				server = LocalRepoConfiguration.inst( ).getLocalRepoForAppArtifacts( );
			}
			logger.debug( "The descriptor for the image {} not found in server {}. Hence, there is going to be an attempt to provision without a descriptor.", CliOptionsDescriptor.inst( ).getImageName( ), server );
			throw e;
		}
		catch ( UnknownHostException e )
		{
			logger.error( "can't find host {}", CliOptionsDescriptor.inst( ).getServerURL( ) );
			// A new exception carrying the server URL replaces the caught one, so its own message
			// and cause are not passed on.
			throw new UnknownHostException( "can't find host " + CliOptionsDescriptor.inst( ).getServerURL( ) );
		}
		catch ( ConnectException e )
		{
			logger.error( "failed to connect to server {}", CliOptionsDescriptor.inst( ).getServerURL( ) );
			throw new ConnectException( "failed to connect to server " + CliOptionsDescriptor.inst( ).getServerURL( ) );
		}
		catch ( Exception e )
		{
			// Catches anything the earlier clauses miss, including a parse failure; it must stay
			// last, since Java rejects a broader catch placed before narrower ones.
			logger.error( "failed to download and parse descriptor file for image {}", CliOptionsDescriptor.inst( ).getImageName( ) );
			throw e;
		}

		logger.info( "image descriptor {} was successfully downloaded and parsed", CliOptionsDescriptor.inst( ).getImageName( ) );
		return images;
	}

	public static String getDescriptorFileContentAsString(String urlStr ) throws IOException
	{
		logger.debug( "descriptor URL:" + urlStr );
		if ( urlStr != null && !urlStr.isEmpty() )
		{
				// Create URL and checks its format.
				try {
					URL descriptorUrl = new URL( urlStr );
					// Inputstream to download the content of the remote URL. Will close it later automatically
					String descriptorContent;
					// readAllBytes holds the whole response in memory before decoding;
					// try-with-resources closes the stream even when reading fails.
					try ( InputStream in = descriptorUrl.openStream() ) {
						// Read the content.
						descriptorContent = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
					}


					logger.debug( "descriptor content is :" + descriptorContent );
					return descriptorContent;
				}
				catch( MalformedURLException e ) {
					logger.debug( "Failed to create URL from the descriptor URL string: " + urlStr , e);
					// Mapping a malformed URL to FileNotFoundException makes callers see it the
					// same way as a missing descriptor.
					throw new FileNotFoundException("Failed to create URL from the descriptor URL string: " + urlStr);
				}
		}
		else {
			logger.debug( "descriptor URL is null or empty" );
			// A null or empty URL also counts as a missing descriptor.
			throw new FileNotFoundException( "The URL for the descriptor file is null or empty." );
		}

	}

}
