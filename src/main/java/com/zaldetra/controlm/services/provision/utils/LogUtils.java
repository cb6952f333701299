/*
 * Sends info messages through the shared logger, with the public sameLineToken put in front of
 * each text.
 */
package com.zaldetra.controlm.services.provision.utils;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

public class LogUtils {
	private static final ProvisionLogger logger = ProvisionLogger.getLogger(LogUtils.class.getName());
	public static final String sameLineToken = "~~~!!!";

	public static void infoToTheSameLine(String string) {
		logger.info(sameLineToken + string);
	}
}
