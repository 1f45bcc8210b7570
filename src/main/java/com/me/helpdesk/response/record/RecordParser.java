package com.me.helpdesk.response.record;

import java.util.List;

/**
 * Reads the status and records out of one help desk response.
 */
public interface RecordParser {

	public List<Record> getRecords();

	public int getStatusCode();

	public String getStatus();

	public String getMessage();

	public String getCreatedDate();
}
