/*
 * Logs a message at info level with a fixed marker token prepended; nothing here interprets the
 * token.
 */
package com.zaldetra.controlm.services.provision;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {

  private static final Logger logger = LoggerFactory.getLogger(LogUtils.class.getName());

  private static final String sameLineToken = "~~~!!!";

  public static void infoToTheSameLine(String string) {
    logger.info(sameLineToken + string);
  }

}
