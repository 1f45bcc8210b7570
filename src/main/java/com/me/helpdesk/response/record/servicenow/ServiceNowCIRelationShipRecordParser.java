/*
 * Turns a ServiceNow-style CI relationship response into records, or into an error message and
 * status when the body has "error" but no "result". The constructor parses at once when given a
 * JSON object, and getRecords parses again only if records is null. Status and message are set
 * only on the error path, and the other getters return fixed values.
 */
package com.me.helpdesk.response.record.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNowCIRelationShipRecordParser implements RecordParser, HelpDeskConstants {

	protected String operation;

	List<Record> records = new ArrayList<Record>(1);
	public JSONObject jsonObject;
	String status, message;

	public ServiceNowCIRelationShipRecordParser(HelpDeskConstants.Modules module,String operation, JSONObject jsonObject) {
		this.operation = operation;
		if (jsonObject != null) {
			this.jsonObject = jsonObject;
			records = getParsedRecords();
		}
	}

	private List<Record> getParsedRecords(){

		List<Record> toReturn = new ArrayList<Record>();
		// Both conditions must hold, so a body with both "result" and "error" takes the success
		// branch. On this path the returned list is empty, and status and message stay null when
		// their keys are missing.
		if(!jsonObject.has("result") && jsonObject.has("error")) {  //error message
			JSONObject error;
			try {
				error = jsonObject.getJSONObject("error");
				message = error.has("message") ? error.getString("message") : null;
				// Status is read from the top-level object, not from inside "error".
				status = jsonObject.has("status") ? jsonObject.getString("status") : null;
			} catch (JSONException jse) {
				jse.printStackTrace();
			}
		}else {
			// Read turns every entry under "result" into records, while add and update wrap the
			// single "result" object as one record. Any other operation, such as delete, yields an
			// empty list.
			if(Operation.read.toString().equals(operation)) {
				toReturn.addAll(SDPODJsonUtil.getJSONAsRecordList("result", jsonObject));
			}
			else if(Operation.add.toString().equals(operation) || Operation.update.toString().equals(operation)) {
				try {
					toReturn.add(SDPODJsonUtil.getListOfRecords(jsonObject.getJSONObject("result")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
			
		return toReturn;
	}

	@Override
	public List<Record> getRecords() {
		if (records == null) {
			records = getParsedRecords();
		}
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
