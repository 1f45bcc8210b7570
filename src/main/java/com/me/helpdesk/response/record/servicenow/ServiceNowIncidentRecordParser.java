package com.me.helpdesk.response.record.servicenow;

import com.me.helpdesk.exception.HelpDeskException;

import org.json.JSONObject;

/**
 * Reads an incident reply as an admin look-up reply: {"result":{...}} gives 200 and the incident
 * record, created date sys_created_on; {"error":{"message":...}} gives 404 with that message (the
 * request handler keeps the help desk up on "No Record found").
 */
public class ServiceNowIncidentRecordParser extends ServiceNowAdminOperationRecordParser {

	private String createdDate;

	public ServiceNowIncidentRecordParser(String operation, JSONObject jsonObject) throws HelpDeskException {
		super(Modules.TICKET, operation, jsonObject);
		JSONObject result = jsonObject.optJSONObject(RESULT_KEY);
		createdDate = result != null ? result.optString(CREATEDDATE_KEY, null) : null;
	}

	@Override
	public String getCreatedDate() {
		return createdDate;
	}
}
