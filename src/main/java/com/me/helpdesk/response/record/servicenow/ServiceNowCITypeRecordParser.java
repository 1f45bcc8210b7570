package com.me.helpdesk.response.record.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.ServiceNowJsonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads a CI type reply: the class (with its "attributes" as a list of records) or the created
 * sys_db_object row; an error gives its message and status. The status code is the HTTP code,
 * set by the response adapter.
 */
public class ServiceNowCITypeRecordParser implements RecordParser, HelpDeskConstants {

	private List<Record> records;
	private String status, message;

	public ServiceNowCITypeRecordParser(HelpDeskConstants.Modules module, String operation, JSONObject jsonObject) throws HelpDeskException {
		try {
			records = ServiceNowJsonUtil.getResultAsRecords(jsonObject);
			message = ServiceNowJsonUtil.getErrorMessage(jsonObject);
			status = jsonObject.optString(STATUS, null);
		} catch (Exception e) {
			throw new HelpDeskException("ServiceNow CI type response parsing exception", e);
		}
	}

	@Override
	public List<Record> getRecords() {
		return records;
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getCreatedDate() {
		return null;
	}
}
