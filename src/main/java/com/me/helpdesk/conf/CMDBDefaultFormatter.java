package com.me.helpdesk.conf;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record for the CMDB log: date, level, thread and the message with its parameters
 * filled in, followed by the stack trace of a thrown exception.
 */
public class CMDBDefaultFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder builder = new StringBuilder();
		builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())))
				.append(" [").append(record.getLevel()).append("] [").append(Thread.currentThread().getName()).append("] ")
				.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			builder.append(sw);
		}
		return builder.toString();
	}
}
