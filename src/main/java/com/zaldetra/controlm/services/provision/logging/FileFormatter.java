/*
 * File formatter that writes one line per record, as "time LEVEL [thread id] logger - message",
 * followed by any stack trace.
 */
package com.zaldetra.controlm.services.provision.logging;

import com.zaldetra.controlm.services.provision.utils.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log file lines: time, level, thread, logger name and message, then the stack trace of an
 * attached Throwable.
 */
public class FileFormatter extends Formatter {

	/**
	 * Immutable and shared; times use the machine's default zone.
	 */
	private static final DateTimeFormatter TIME_FMT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	@Override
	public String format(LogRecord record) {
		// The same-line token is removed, so progress messages become ordinary lines in the file.
		String msg = formatMessage(record).replace(LogUtils.sameLineToken, "");
		StringBuilder sb = new StringBuilder();
		sb.append(TIME_FMT.format(Instant.ofEpochMilli(record.getMillis()))).append(' ')
				.append(record.getLevel().getName()).append(" [").append(record.getLongThreadID()).append("] ")
				.append(record.getLoggerName()).append(" - ").append(msg).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			// printStackTrace writes its own line ends, including those of causes, after the
			// message line.
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
