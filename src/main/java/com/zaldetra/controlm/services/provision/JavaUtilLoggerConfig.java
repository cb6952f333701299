/*
 * Loads java.util.logging settings from /logging.properties at the classpath root when the class
 * is initialized; the class has no members, so this happens only once something forces its
 * initialization.
 */
package com.zaldetra.controlm.services.provision;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JavaUtilLoggerConfig {
	private static final Logger logger = LoggerFactory.getLogger(JavaUtilLoggerConfig.class.getName());
	
	static {
		//load java.util.logging configuration from the classpath, if present
		InputStream inputStream = JavaUtilLoggerConfig.class.getResourceAsStream("/logging.properties");
		if (null != inputStream) {
			try {
				// Replaces the whole current java.util.logging configuration; a read failure is
				// only logged.
				LogManager.getLogManager().readConfiguration(inputStream);
				logger.debug("loaded Java Util Log Configuration and set level for Java7Support class turned to SEVERE (exclude irritated messages)");
			} catch (IOException e) {
				logger.error("failed to set level for Java7Support class turned to SEVERE");
			}
		}
	}
	

}
