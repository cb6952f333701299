/*
 * Parses JSON from a string, file, input stream or classpath resource into a given class with
 * Jackson, each call using a fresh ObjectMapper. The file and resource overloads open a stream and
 * pass it to the stream overload, which logs parse failures before rethrowing them.
 */
package com.zaldetra.controlm.services.provision.utils;

import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JacksonUtils {
    
    private static final ProvisionLogger logger = ProvisionLogger.getLogger(JacksonUtils.class.getName());
	
	public static <T> T jacksonStrParse(String json, Class<T> returnType) throws IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets the JSON carry fields the target class
        // lacks; they are dropped instead of raising an error.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(json, returnType);
    }
	
	public static <T> T jacksonParse(File file, Class<T> returnType) throws IOException
	{
		InputStream inStream = new FileInputStream(file);
		return jacksonParse(inStream, returnType);
	}
	
	public static <T> T jacksonParse(InputStream inStream, Class<T> returnType) throws IOException
	{
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try
        {
            return mapper.readValue(inStream, returnType);
        }
        catch (Throwable e)
        {
        	// Any failure, including throwables other than IOException, is logged with its cause
        	// and then rethrown unchanged.
        	logger.warn("error parsing json stream", e);
            throw e;
        }
	}

	public static BaseBehavior jacksonParse(String resource) throws IOException {
		// The resource is looked up through this class's class loader and always parsed as
		// BaseBehavior.
		InputStream in = JacksonUtils.class.getClassLoader().getResourceAsStream(resource);
		return jacksonParse(in, BaseBehavior.class);
	}
}
