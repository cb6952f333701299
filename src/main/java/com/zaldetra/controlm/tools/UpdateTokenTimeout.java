/*
 * Sets token_timeout after checking that it is a positive integer. It can stop the REST server
 * before the write and re-enable its start afterward.
 */
package com.zaldetra.controlm.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTokenTimeout extends UpdatePropAction {

	private static final Logger logger = LoggerFactory.getLogger(UpdateTokenTimeout.class.getName());
	private boolean stopFirst;

	public UpdateTokenTimeout(String timeout, String emhome, boolean stopFirst) {
		super("token_timeout", timeout, emhome);
		this.stopFirst = stopFirst;
	}

	public String getTokenTimeout() {
		return super.getPropertyValue();
	}


	@Override
	public void invoke() throws Exception {

		String propVal = super.getPropertyValue();
		try {
			// A null timeout skips validation and, through the superclass, removes the key.
			if(propVal != null) {
				// The value is trimmed only for the check: " 30 " passes and is stored untrimmed,
				// "0" or "-5" throw, and "abc" is reported as non-numeric.
				int val = Integer.parseInt(propVal.trim());
				if (val <= 0) {
					String errorMsg = "Timeout expected to be greater than 0. Timeout = " + propVal;
					logger.info(errorMsg);
					throw new Exception(errorMsg);
				}
			}
		} catch(NumberFormatException e) {
			String errorMsg = "Timeout expected to be numeric found: " + propVal;
			logger.info(errorMsg);
			throw new Exception(errorMsg);
		}

		stopSrv(stopFirst);

		/*
		 * updating automation-api.properties (used by emrestsrv)
		 */
		log("Updating automation-api.properties (used by emrestsrv)");
		super.invoke();

		startSrv(stopFirst);
	}

	@Override
	public boolean isDebugMode() {
		return System.getenv("TokenTimeoutDebug") != null;
	}

}
