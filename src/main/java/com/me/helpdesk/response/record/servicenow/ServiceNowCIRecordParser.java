package com.me.helpdesk.response.record.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;

import org.json.JSONObject;

/**
 * Reads a CI reply like a relationship reply (rows of a read, the row of an add or update, or
 * an error's message); each row's sys_id is also given as "ci", where the CI handler reads the
 * CI's id.
 */
public class ServiceNowCIRecordParser extends ServiceNowCIRelationShipRecordParser {

	public ServiceNowCIRecordParser(HelpDeskConstants.Modules module, String operation, JSONObject jsonObject) {
		super(module, operation, jsonObject);
		for (Record record : getRecords()) {
			record.setAttribute("ci", record.getAttribute(SYS_ID));
		}
	}
}
