/*
 * Does all its parsing in the constructor and keeps the results in fields that the getters return
 * as they are; nothing is parsed later.
 */
package com.me.helpdesk.response.record.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the reply to adding CI type fields into one record of the whole reply (udf_fields and
 * one response_status entry per field sent). Status code 200 when every field was created, 400
 * when one failed (its message is kept), 0 when the reply can't be read.
 */
public class SDPODCITypeAttributeRecordParser implements RecordParser, HelpDeskConstants {

	private static Logger logger = Logger.getLogger("CMDB");
	private List<Record> records = new ArrayList<Record>(1);
	private int statusCode;
	private String status;
	private String message;

	public SDPODCITypeAttributeRecordParser(String operation, JSONObject jsonObject) {
		// A null reply, or an operation rejected by HelpDeskUtil.stringValidate, leaves an empty
		// record list, status code 0, and a null status and message.
		if (jsonObject != null && HelpDeskUtil.stringValidate(operation)) {
			try {
				records.add(SDPODJsonUtil.getListOfRecords(jsonObject));
				Object responseStatus = jsonObject.get(SDPODJsonKeys.response_status.toString());
				// A single response_status object is wrapped in an array, so both reply shapes run
				// through the same loop.
				JSONArray statuses = responseStatus instanceof JSONArray ? (JSONArray) responseStatus : new JSONArray().put(responseStatus);
				statusCode = 200;
				status = "Success";
				for (int i = 0; i < statuses.length(); i++) {
					JSONObject fieldStatus = statuses.getJSONObject(i);
					if (fieldStatus.getInt(SDPODJsonKeys.status_code.toString()) != 2000) {
						statusCode = 400;
						status = "Failure";
						JSONArray messages = fieldStatus.optJSONArray(SDPODJsonKeys.messages.toString());
						// Only the first failing entry that has messages sets the message.
						// Example: codes 2000, then 4000 with message A, then 4000 with message B,
						// give 400, Failure and message A.
						if (message == null && messages != null && messages.length() > 0) {
							message = messages.getJSONObject(0).optString(SDPODJsonKeys.message.toString(), null);
						}
					}
				}
			} catch (Exception e) {
				// A missing response_status or status_code makes get or getInt throw. The
				// whole-reply record added above stays, and any message already read is kept.
				statusCode = 0;
				status = null;
				logger.log(Level.WARNING, "Exception while parsing the CI type field response", e);
			}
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
