package com.me.helpdesk.util;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the MSP desk's v3 JSON responses into Records.
 */
public class SDPMSPJsonUtil implements HelpDeskConstants {

	/**
	 * The object under responseKey, nested objects and arrays kept as Records, plus the status:
	 * status_code and response_status#status, and on failure the first message's keys (its
	 * status_code replacing the outer one). response_status may be an object or a list, whose
	 * first entry is read. Returns null when there is no response_status.
	 */
	public static Record getJSONResponseAsRecord(String responseKey, JSONObject jsonObject) throws JSONException {
		Object status = jsonObject.opt(RESPONSE_STATUS);
		JSONObject responseStatus = status instanceof JSONArray ? ((JSONArray) status).getJSONObject(0) : (JSONObject) status;
		if (responseStatus == null) {
			return null;
		}
		int statusCode = responseStatus.getInt(STATUS_CODE);
		Record record = new Record(statusCode == 2000);
		if (jsonObject.optJSONObject(responseKey) != null) {
			record.setAttributes(SDPODJsonUtil.getListOfRecords(jsonObject.getJSONObject(responseKey)).getAttributes());
		}
		record.setAttribute(STATUS_SDPOD, responseStatus.getString(HelpDeskConstants.SDPODJsonKeys.status.toString()));
		record.setAttribute(STATUS_CODE, statusCode);
		JSONArray messages = responseStatus.optJSONArray(MESSAGES);
		if (statusCode != 2000 && messages != null && messages.optJSONObject(0) != null) {
			record.setAttributes(SDPODJsonUtil.getKeyValuePairFromJSON(messages.getJSONObject(0)));
		}
		return record;
	}
}
