/*
 * Holds the locations of the two REST server Log4j2 properties files and the template text written
 * into them. The paths are built once at class load from the EM_HOME system property, the platform
 * and the EMRESTSRV_DBG_LOG environment variable. The template carries double-brace placeholders
 * that ServerLogLevelDefinition fills in before writing.
 */
package com.zaldetra.controlm.tools.loglevelsetter;

import com.zaldetra.controlm.tools.utils.OsHelper;

import java.io.File;

public class LogDefinitions {
  /**
   * Base directory with a trailing separator: EM_HOME, then etc only on non-Windows platforms,
   * then emweb. For EM_HOME=/opt/em on Linux this gives /opt/em/etc/emweb/, while on Windows C:\em
   * gives C:\em\emweb\. If the EM_HOME property is unset, string concatenation inserts the text
   * null.
   */
  private static final String startPath = System.getProperty("EM_HOME") + (!OsHelper.isWindows() ? File.separator + "etc" : "") + File.separator + "emweb" + File.separator;
  /**
   * Only an EMRESTSRV_DBG_LOG value of exactly 1 selects the debug variant,
   * automation-api/emrestsrv-log4j2-debug.properties. Any other value, or an unset variable, gives
   * emrestsrv-log4j2.properties. The relative part always uses forward slashes, whatever the
   * platform separator.
   */
  private static final String aapiLogPath = String.format("automation-api/emrestsrv-log4j2%s.properties", "1".equals(System.getenv("EMRESTSRV_DBG_LOG")) ? "-debug" : "");
  /**
   * Same suffix rule as the Automation API path, under configuration-api.
   */
  private static final String capiLogPath = String.format("configuration-api/emrestsrv-log4j2%s.properties", "1".equals(System.getenv("EMRESTSRV_DBG_LOG")) ? "-debug" : "");
  /**
   * Computed once when the class loads, so later changes to EM_HOME or EMRESTSRV_DBG_LOG within
   * the same JVM are not seen.
   */
  public static final String aapiLogAbsolutePath = startPath + aapiLogPath;
  public static final String capiLogAbsolutePath = startPath + capiLogPath;
  /**
   * Complete Log4j2 properties file written over the target. buildLogContent fills in the
   * double-brace tokens: {{process.name}} gets the server process name, and {{saas.level}},
   * {{server.level}}, {{server.lang.level}} and {{root.level}} get the level stored under the
   * matching logMapping key. Dollar-brace lookups such as ${env:EM_HOME:-} are left untouched for
   * Log4j2 to resolve at runtime. All other logger levels here are fixed text. monitorInterval =
   * 30 has Log4j2 re-check the file for changes every 30 seconds.
   */
  public static final String logContent = "name = PropertiesConfig\n" +
          "monitorInterval = 30\n" +
          "\n" +
          "appender.console.type = Console\n" +
          "appender.console.name = Console\n" +
          "appender.console.layout.type = PatternLayout\n" +
          "appender.console.layout.pattern = %d{yyyy-MM-dd HH:mm:ss,SSS} [%t] %-5p %c{1}.%M:%L - %m%n\n" +
          "\n" +
          "appender.rolling.type = RollingFile\n" +
          "appender.rolling.name = RollingFile\n" +
          "appender.rolling.fileName = ${env:EM_HOME:-}${sys:file.separator}log${sys:file.separator}{{process.name}}_${sys:PID}${sys:operation:-}.log\n" +
          "appender.rolling.filePattern = ${env:EM_HOME:-}${sys:file.separator}log${sys:file.separator}{{process.name}}_${sys:PID}${sys:operation:-}_${date:yyyy-MM-dd_hhmmss}-%i.log\n" +
          "appender.rolling.layout.type = PatternLayout\n" +
          "appender.rolling.layout.pattern = %d{yyyy-MM-dd HH:mm:ss,SSS} [%t] %-5p %c{1}.%M:%L - %m%n\n" +
          "appender.rolling.policies.type = Policies\n" +
          "appender.rolling.policies.size.type = SizeBasedTriggeringPolicy\n" +
          "appender.rolling.policies.size.size = 10 MB\n" +
          "appender.rolling.strategy.type = DefaultRolloverStrategy\n" +
          "appender.rolling.strategy.max = 10\n" +
          "\n" +
          "appender.exception.type = File\n" +
          "appender.exception.name = Exception\n" +
          "appender.exception.fileName = ${env:EM_HOME:-}${sys:file.separator}log${sys:file.separator}{{process.name}}_exceptions.log\n" +
          "appender.exception.layout.type = PatternLayout\n" +
          "appender.exception.layout.pattern = %d{dd-MM-yyyy HH:mm:ss} | %m%n\n" +
          "appender.exception.filter.threshold.type = LevelRangeFilter\n" +
          "appender.exception.filter.threshold.minLevel = fatal\n" +
          "appender.exception.filter.threshold.maxLevel = fatal\n" +
          "appender.OldCliUsage.type = RollingFile\n" +
          "appender.OldCliUsage.name = OldCliUsage\n" +
          "appender.OldCliUsage.fileName = ${env:EM_HOME:-}${sys:file.separator}etc${sys:file.separator}emweb${sys:file.separator}automation-api${sys:file.separator}downloads${sys:file.separator}old-cli-usage.log\n" +
          "appender.OldCliUsage.filePattern = ${env:EM_HOME:-}${sys:file.separator}etc${sys:file.separator}emweb${sys:file.separator}automation-api${sys:file.separator}downloads${sys:file.separator}old-cli-usage.log\n" +
          "appender.OldCliUsage.layout.type = PatternLayout\n" +
          "appender.OldCliUsage.layout.pattern = %d{yyyy-MM-dd HH:mm:ss,SSS} [%t] %-5p %c{1}.%M:%L - %m%n\n" +
          "appender.OldCliUsage.policies.type = Policies\n" +
          "appender.OldCliUsage.policies.size.type = SizeBasedTriggeringPolicy\n" +
          "appender.OldCliUsage.policies.size.size = 10 MB\n" +
          "appender.OldCliUsage.strategy.type = DefaultRolloverStrategy\n" +
          "appender.OldCliUsage.strategy.max = 10\n" +
          "logger.specific.name = com.zaldetra.server.oldCliUsage\n" +
          "logger.specific.level = INFO\n" +
          "logger.specific.additivity = false\n" +
          "logger.specific.appenderRef.OldCliUsage.ref = OldCliUsage\n" +
          "\n" +
          "# Set level per package\n" +
          "logger.auth-token.name = com.zaldetra.saas\n" +
          "logger.auth-token.level = {{saas.level}}\n" +
          "\n" +
          "logger.server.name = com.zaldetra.controlm.services.server\n" +
          "logger.server.level = {{server.level}}\n" +
          "\n" +
          "logger.dictionary.name = com.zaldetra.controlm.services.server.lang\n" +
          "logger.dictionary.level = {{server.lang.level}}\n" +
          "\n" +
          "logger.callbackservice.name = com.zaldetra.ctmem.callbackservice\n" +
          "logger.callbackservice.level = WARN\n" +
          "\n" +
          "logger.swagger.name = io.swagger.api\n" +
          "logger.swagger.level = INFO\n" +
          "\n" +
          "logger.awssdk.name = software.amazon.awssdk\n" +
          "logger.awssdk.level = WARN\n" +
          "\n" +
          "logger.awssdk-request.name = software.amazon.awssdk.request\n" +
          "logger.awssdk-request.level = DEBUG\n" +
          "\n" +
          "logger.http.name = org.apache.http.wire\n" +
          "logger.http.level = WARN\n" +
          "\n" +
          "rootLogger.level = {{root.level}}\n" +
          "rootLogger.appenderRef.stdout.ref = Console\n" +
          "rootLogger.appenderRef.file.ref = RollingFile\n" +
          "rootLogger.appenderRef.exp.ref = Exception";

}
