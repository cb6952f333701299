/*
 * Turns an XML job log into a fixed-width text table. fromXml unmarshals the XML with JAXB into a
 * LogRecord.LogRecordList. getMaxMsgLen scans that list for the longest message, and formatLog
 * uses this length as the Message column width for the header and for each record line, followed
 * by a tab and the record's code.
 */
package com.zaldetra.controlm.services.server.jobLog;

import com.zaldetra.controlm.utils.XmlUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.JAXBContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobLogParser {
	private static Logger logger =LoggerFactory.getLogger(JobLogParser.class.getName());
	public static String formatLog(String data) throws Throwable{
		StringBuilder   sb = new StringBuilder();
		LogRecord.LogRecordList logList = JobLogParser.fromXml(data);
		// Every message is padded to this width so the Code column lines up; messages of length 5
		// and 12 both become 12 characters wide.
		int maxMsgLen = getMaxMsgLen(logList);
		String title = String.format("%s  %s\t%s\n\n",
				StringUtils.rightPad("Event Time", 20), 
				StringUtils.rightPad("Message",maxMsgLen),"Code");
		sb.append(title);		
		DateFormat emDateFormat = new SimpleDateFormat("yyMMddHHmmss");		
		DateFormat arcDateFormat = new SimpleDateFormat("HH:mm:ss d-MMM-yyyy");
		for (LogRecord ele: logList.getLogDetails()){
			String time;
			try{
				Date tmpDate =emDateFormat.parse(ele.getTime());
				time = arcDateFormat.format(tmpDate);
			}catch (Exception ex){
				logger.warn("error parsing time. orig time is:{}",ele.getTime());
				// If the time does not parse as yyMMddHHmmss, it is replaced by 20 spaces, which
				// matches the header's padded Event Time width so the row stays aligned.
				time = StringUtils.rightPad("", 20);
			}			
			String line =  time + "  "+
					  StringUtils.rightPad(ele.getOriginalMessage(), maxMsgLen)+"\t"+
					  ele.getCode()+"\n";;
			sb.append(line);
			line = null;
			time = null;
			ele = null;
			
		}
		
		emDateFormat = null;
		arcDateFormat = null;
		
		String ret = new String(sb.toString());
		sb = null;
		return ret;
		
	}
	private static int getMaxMsgLen(LogRecord.LogRecordList logList){
		int maxLen = 0;
		for (LogRecord ele: logList.getLogDetails()){
			// Each record needs a non-null message here, or length() throws; an empty list gives
			// width 0, and rightPad then leaves strings unchanged.
			if (maxLen<ele.getOriginalMessage().length())
				maxLen = ele.getOriginalMessage().length();
		}
		return maxLen;
	}
	public static LogRecord.LogRecordList fromXml(String xml) throws Throwable {
		// A new JAXB context is created on every call.
		JAXBContext context = JAXBContext.newInstance(LogRecord.LogRecordList.class);
		return XmlUtils.unSerialize(xml,LogRecord.LogRecordList.class, context.createUnmarshaller());
	}
	
}
