package com.me.helpdesk.util;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.response.record.Record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON of the ServiceNow Table API: the query of the admin look-ups and the reading of its
 * {"result":...} and {"error":{"message":...}} replies.
 */
public class ServiceNowJsonUtil implements HelpDeskConstants {

	/**
	 * The look-up's query parameters as a JSON object of strings (the request handler turns it
	 * into a query string). Never null for urgency and urgencyFromTaskTable, which the monitor
	 * probe parses; null for status and relationship_types, whose path holds the query.
	 */
	public static String getInputDataForAdminOp(AdminOperationObject adminOperationObject) {
		JSONObject input = new JSONObject();
		switch (adminOperationObject.getAdminOperation()) {
		case category:
			input.put("sysparm_query", "name=incident^element=category^inactive=false");
			break;
		case subcategory:
			Object categoryId = adminOperationObject.getAttribute(CATEGORY_ID);
			input.put("sysparm_query", "name=incident^element=subcategory^inactive=false" + (categoryId != null ? "^dependent_value=" + categoryId : ""));
			input.put("sysparm_fields", "label,value,dependent_value");
			return input.toString();
		case urgency:
			input.put("sysparm_query", "name=incident^element=urgency");
			break;
		case urgencyFromTaskTable:
			input.put("sysparm_query", "name=task^element=urgency");
			break;
		case supportgroup:
			input.put("sysparm_fields", "sys_id,name");
			return input.toString();
		case technician:
			input.put("sysparm_fields", "sys_id,name,user_name,email");
			return input.toString();
		case techgroup:
			input.put("sysparm_query", "group=" + adminOperationObject.getAttribute(SUPPORT_GROUP_ID));
			input.put("sysparm_fields", "user,group");
			return input.toString();
		default:
			return null;
		}
		input.put("sysparm_fields", "label,value");
		return input.toString();
	}

	/**
	 * One Record per element of a "result" array, or one for a "result" object; none otherwise.
	 */
	public static List<Record> getResultAsRecords(JSONObject jsonObject) {
		List<Record> records = new ArrayList<Record>();
		if (jsonObject.optJSONArray(RESULT_KEY) != null) {
			JSONArray result = jsonObject.getJSONArray(RESULT_KEY);
			for (int i = 0; i < result.length(); i++) {
				records.add(SDPODJsonUtil.getListOfRecords(result.getJSONObject(i)));
			}
		} else if (jsonObject.optJSONObject(RESULT_KEY) != null) {
			records.add(SDPODJsonUtil.getListOfRecords(jsonObject.getJSONObject(RESULT_KEY)));
		}
		return records;
	}

	/**
	 * @return error.message of an error reply, else null
	 */
	public static String getErrorMessage(JSONObject jsonObject) {
		JSONObject error = jsonObject.optJSONObject(ERROR_KEY);
		return error != null ? error.optString(MESSAGE, null) : null;
	}
}
