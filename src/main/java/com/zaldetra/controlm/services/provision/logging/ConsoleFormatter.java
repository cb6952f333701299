/*
 * Console formatter whose onSameLine state links one call to the next, so progress lines and
 * normal lines do not overwrite each other.
 */
package com.zaldetra.controlm.services.provision.logging;

import com.zaldetra.controlm.services.provision.utils.LogUtils;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Console lines: the message alone. A message that starts with the same-line token of
 * utils/LogUtils (progress) rewrites the current line instead of ending it.
 */
public class ConsoleFormatter extends Formatter {

	/**
	 * Shared across calls, which is why format is synchronized.
	 */
	private boolean onSameLine = false;

	@Override
	public synchronized String format(LogRecord record) {
		String msg = formatMessage(record);
		if (msg.startsWith(LogUtils.sameLineToken)) {
			onSameLine = true;
			// "\r" returns to the start of the line and no line end is added, so the next progress
			// message overwrites this one.
			return "\r" + msg.substring(LogUtils.sameLineToken.length());
		}
		// After "\r50%", a normal "done" first ends the progress line, giving a line end followed
		// by "done" and another line end.
		String prefix = onSameLine ? System.lineSeparator() : "";
		onSameLine = false;
		return prefix + msg + System.lineSeparator();
	}
}
