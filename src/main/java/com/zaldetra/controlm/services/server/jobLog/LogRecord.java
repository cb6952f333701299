/*
 * JAXB unmarshals job log entries from XML into these fields; the nested list class is the root
 * element that gathers them.
 */
package com.zaldetra.controlm.services.server.jobLog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One record of a job log, as the EM server sends it in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LogRecord {
	/**
	 * JAXB fills these fields directly because of FIELD access; there are no setters, and each
	 * field stays null when its element is absent.
	 */
	private String time;
	private String originalMessage;
	private String code;

	public String getTime() {
		return time;
	}

	public String getOriginalMessage() {
		return originalMessage;
	}

	public String getCode() {
		return code;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class LogRecordList {
		/**
		 * Each repeated logRecord element adds one entry. The list starts empty, so XML with no
		 * records gives an empty list rather than null.
		 */
		@XmlElement(name = "logRecord")
		private List<LogRecord> logDetails = new ArrayList<LogRecord>();

		public List<LogRecord> getLogDetails() {
			return logDetails;
		}
	}
}
