/*
 * Reads a note reply into at most one record, trying the request-note key first and then the note
 * key. The record is kept, and its status code and status copied into the fields, only when it
 * carries a status code. The message is read from the raw reply's response_status on its own, so
 * it can be set even when no record is kept.
 */
package com.me.helpdesk.response.record.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser of note replies, which carry only their response_status: status code 200 when its code
 * is 2000, else 404; the one record holds the code and status. The message is the first of
 * response_status.messages, if any.
 */
public class SDPV3TicketNotesRecordParser implements RecordParser, HelpDeskConstants {

	int statusCode = 0;
	String status = null;
	String message = null;
	List<Record> records = new ArrayList<Record>(1);

	public SDPV3TicketNotesRecordParser(String operation, JSONObject jsonObject) {
		// The plain note key is read only when the request-note key gives null, so a reply holding
		// both is read as a request note.
		Record record = SDPODJsonUtil.getJSONResponseAsRecordSDPV3(REQUEST_NOTE, jsonObject);
		if (record == null) {
			record = SDPODJsonUtil.getJSONResponseAsRecordSDPV3(NOTE, jsonObject);
		}
		// A record without a status code is dropped, which leaves records empty, the status code 0
		// and the status null.
		if (record != null && record.getAttribute(STATUSCODE_SDPOD) != null) {
			// The attribute must hold an Integer for this cast to unbox.
			statusCode = (Integer) record.getAttribute(STATUSCODE_SDPOD);
			status = (String) record.getAttribute(STATUS_SDPOD);
			records.add(record);
		}
		JSONObject responseStatus = jsonObject.optJSONObject("response_status");
		JSONArray messages = responseStatus == null ? null : responseStatus.optJSONArray("messages");
		// optJSONObject(0) is null for an empty array or a non-object first element, so the
		// message stays null in those cases.
		if (messages != null && messages.optJSONObject(0) != null) {
			message = messages.getJSONObject(0).optString("message", null);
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
