package com.me.helpdesk.response.record.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.ServiceNowJsonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads an admin look-up reply: {"result":[...]} gives 200 and one record per row;
 * {"error":{"message":...}} gives 404 with that message, so "No Record found" is an empty
 * look-up that keeps the help desk up.
 */
public class ServiceNowAdminOperationRecordParser implements RecordParser, HelpDeskConstants {

	private List<Record> records;
	private int statusCode;
	private String status, message;

	public ServiceNowAdminOperationRecordParser(HelpDeskConstants.Modules module, String operation, JSONObject jsonObject) throws HelpDeskException {
		try {
			records = ServiceNowJsonUtil.getResultAsRecords(jsonObject);
			message = ServiceNowJsonUtil.getErrorMessage(jsonObject);
			statusCode = jsonObject.has(RESULT_KEY) ? 200 : 404;
			status = jsonObject.has(RESULT_KEY) ? "Success" : jsonObject.optString(STATUS, null);
		} catch (Exception e) {
			throw new HelpDeskException("ServiceNow admin operation response parsing exception", e);
		}
	}

	@Override
	public List<Record> getRecords() {
		return records;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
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
