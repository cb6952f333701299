/*
 * Builds a server log-level definition from one text argument, applies it, and logs the target
 * server, the planned changes and the resulting mapping at debug level.
 */
package com.zaldetra.controlm.tools.actions;

import com.zaldetra.controlm.tools.loglevelsetter.ServerLogLevelDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogLevelSetter implements Action {
    private final String arg;

    @Override
    public void invoke() throws Exception{
        try {
            logger.debug("Setting log level with input: {}", arg);
            // Parsing happens inside the try, so a bad argument is reported the same way as a
            // failure during apply.
            ServerLogLevelDefinition serverLogLevelDefinition = new ServerLogLevelDefinition(arg);
            logger.debug("Target server: {}", serverLogLevelDefinition.getServer());
            serverLogLevelDefinition.getLogLevelDefinitions().forEach(logLevelDefinition -> logger.debug("level will be changed for : {} New level : {}", logLevelDefinition.getLogPackage(), logLevelDefinition.getLevel()));
            logger.debug("Applying new log levels");
            serverLogLevelDefinition.apply();
            logger.debug("Log level applied:");
            serverLogLevelDefinition.getLogMapping().forEach((key, value) -> logger.debug("Log level for {} is now {}", key, value.value()));
        } catch (Exception e) {
            // Every failure is logged, printed to standard error and rethrown unchanged, so the
            // caller still sees the original exception.
            logger.error(e.getLocalizedMessage());
            System.err.println(e.getMessage());
            throw e;
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(LogLevelSetter.class.getName());

    public LogLevelSetter(String arg) {
        this.arg = arg;
    }
}
