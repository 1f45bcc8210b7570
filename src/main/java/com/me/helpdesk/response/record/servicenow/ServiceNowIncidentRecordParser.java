package com.me.helpdesk.response.record.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.ServiceNowJsonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads an incident reply: {"result":{...}} gives 200 and the incident record, created date
 * sys_created_on; {"error":{"message":...}} gives 404 with that message (the request handler
 * keeps the help desk up on "No Record found").
 */
public class ServiceNowIncidentRecordParser implements RecordParser, HelpDeskConstants {

	private List<Record> records;
	private int statusCode;
	private String status, message, createdDate;

	public ServiceNowIncidentRecordParser(String operation, JSONObject jsonObject) throws HelpDeskException {
		try {
			records = ServiceNowJsonUtil.getResultAsRecords(jsonObject);
			message = ServiceNowJsonUtil.getErrorMessage(jsonObject);
			if (jsonObject.has(RESULT_KEY)) {
				statusCode = 200;
				status = "Success";
				JSONObject result = jsonObject.optJSONObject(RESULT_KEY);
				createdDate = result != null ? result.optString(CREATEDDATE_KEY, null) : null;
			} else {
				statusCode = 404;
				status = jsonObject.optString(STATUS, null);
			}
		} catch (Exception e) {
			throw new HelpDeskException("ServiceNow incident response parsing exception", e);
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
		return createdDate;
	}
}
