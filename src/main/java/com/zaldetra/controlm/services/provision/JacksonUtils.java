/*
 * Deserializes JSON into typed objects with Jackson, reading from a string, a file, an input
 * stream or a classpath resource. The file and resource variants delegate to the stream variant,
 * which tolerates unknown properties. The string variant uses a default mapper and so fails on
 * them.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonUtils {
	private static Logger logger = LoggerFactory.getLogger(JacksonUtils.class.getName());
			

	/**
	* Parses string that represent json file.
	*
	* @param json - json string that need to be parsed
	* @param returnType - the requested class
	* @throws IOException when there are parsing problems
	**/
	public static <T> T jacksonStrParse(String json, Class<T> returnType) throws IOException {

		// A new mapper per call with default settings, so unknown JSON fields raise an exception
		// here.
		ObjectMapper mapper = new ObjectMapper();

		// read from json string and return the correct class
		return mapper.readValue(json, returnType);
	}

	public static <T> T jacksonParse(File file, Class<T> returnType) throws IOException {
		// The stream is closed when parsing ends, whether it succeeds or throws.
		try (InputStream inStream = new FileInputStream(file)) {
			return jacksonParse(inStream, returnType);
		}
	}
	
	public static <T> T jacksonParse(InputStream inStream, Class<T> returnType) throws IOException {
		
		ObjectMapper mapper = new ObjectMapper();
		
		// configure mapper to not fail on unknown properties
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		// read from stream and return the correct class
		try {
			// Any failure is logged and rethrown unchanged.
			return mapper.readValue(inStream, returnType);
		} catch(Throwable e) {
			logger.warn("error parsing json stream {}", e);
			throw e;
		}
	}

	public static BaseBehavior jacksonParse(String resource) throws IOException, URISyntaxException {
		// The class loader resolves the path from the classpath root, so it takes no leading
		// slash.
		InputStream in = JacksonUtils.class.getClassLoader().getResourceAsStream(resource);
		return jacksonParse(in, BaseBehavior.class);
	}
}
