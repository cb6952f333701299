/*
 * Decides, as a Spring condition, whether the CORBA client is used. The environment variable
 * clientType is read first, then the system property of the same name. If neither is set, the
 * choice follows whether emThriftAPI.properties exists under the EM home ini directory. The answer
 * is kept in a static field, so the first evaluation fixes the result for every later call in the
 * JVM, including those made through AppContextConditionThrift.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AppContextConditionCorba implements Condition {
		private static final Logger logger = LoggerFactory.getLogger(AppContextConditionCorba.class.getName());
		private static final String CLIENT_TYPE = "clientType";
		
		// cached result of the first evaluation
		private static Boolean isCorba = null;
		
		@Override
	    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
			// Once a result is cached, the context and metadata are ignored, and later changes to
			// the environment, the property or the file have no effect.
			if (isCorba != null) {
				logger.debug("client type was already set to {}", (isCorba.booleanValue() ? "CORBA" : "THRIFT"));
				return isCorba;				
			}
			
			// A non-null environment value wins, so the system property is consulted only when the
			// variable is absent.
			String clientType = System.getenv().get((CLIENT_TYPE));
			logger.debug("System.getenv() {}={}", CLIENT_TYPE, clientType == null ? "null" : clientType);

			if (clientType == null) {
				clientType = System.getProperty(CLIENT_TYPE);
				logger.debug("System.getProperty() {}={}", CLIENT_TYPE, clientType == null ? "null" : clientType);
			}

			
			if (clientType == null) {				
				// thrift is used when the thrift configuration file exists
				File thriftConfFile = new File(Utils.getEmHome() + File.separator + "ini" + File.separator + "emThriftAPI.properties");
				logger.debug("search for communication.xml (thrift conf file) in {}", thriftConfFile.getAbsolutePath());				
				
				clientType = (thriftConfFile.exists() ? "thrift" : "corba");
			} else {
				logger.info("communication client was set manually (using system variable bypass) to {}", clientType);
			}
			// Only "corba" in any case yields true; "thrift", "Thrift" or any other explicit value
			// selects Thrift.
			isCorba = ("corba".equalsIgnoreCase(clientType));
			logger.info("communication client is {}", (isCorba.booleanValue() ? "CORBA" : "THRIFT"));
				
			return isCorba;
		}

}
