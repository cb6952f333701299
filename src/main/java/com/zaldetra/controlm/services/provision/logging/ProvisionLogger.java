/*
 * Each level method passes its level to log. log returns at once when the level is off, so
 * disabled messages are never formatted, and otherwise builds a LogRecord by hand. Records go to
 * the java.util.logging Logger of the same name, so handler and level settings apply by name.
 */
package com.zaldetra.controlm.services.provision.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The provision tool's logger: {} placeholders filled from the arguments in order, an optional
 * trailing Throwable logged with its stack trace, written through java.util.logging (configured by
 * helpers/JavaUtilLoggerConfig). trace is FINEST, debug FINE, info INFO, warn WARNING, error SEVERE.
 */
public class ProvisionLogger {

	private final Logger logger;

	private ProvisionLogger(String name) {
		// getLogger makes a new wrapper on every call, but Logger.getLogger returns the one shared
		// Logger for a name.
		logger = Logger.getLogger(name);
	}

	public static ProvisionLogger getLogger(String name) {
		return new ProvisionLogger(name);
	}

	public void trace(String msg, Object... args) {
		log(Level.FINEST, msg, args);
	}

	public void debug(String msg, Object... args) {
		log(Level.FINE, msg, args);
	}

	public void info(String msg, Object... args) {
		log(Level.INFO, msg, args);
	}

	public void warn(String msg, Object... args) {
		log(Level.WARNING, msg, args);
	}

	public void error(String msg, Object... args) {
		log(Level.SEVERE, msg, args);
	}

	private void log(Level level, String msg, Object... args) {
		if (!logger.isLoggable(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		int argIdx = 0;
		int from = 0;
		// A null msg is logged as "null".
		String text = String.valueOf(msg);
		int at;
		// Placeholders are filled left to right until the arguments or the placeholders run out.
		// For example, "a {} b {}" with one argument 1 gives "a 1 b {}". Arguments beyond the
		// placeholders are not written into the text, and a null argument is written as "null".
		while (argIdx < args.length && (at = text.indexOf("{}", from)) >= 0) {
			sb.append(text, from, at).append(args[argIdx++]);
			from = at + 2;
		}
		sb.append(text.substring(from));
		LogRecord record = new LogRecord(level, sb.toString());
		record.setLoggerName(logger.getName());
		// The logger name is used as the source class instead of one found from the call stack.
		record.setSourceClassName(logger.getName());
		// A Throwable left over after the placeholders are filled is logged with its stack trace.
		if (argIdx < args.length && args[args.length - 1] instanceof Throwable) {
			// For example, error("x {}", 7, e) logs "x 7" with e attached. error("x {}", e) puts e
			// into the text and attaches nothing.
			record.setThrown((Throwable) args[args.length - 1]);
		}
		logger.log(record);
	}
}
