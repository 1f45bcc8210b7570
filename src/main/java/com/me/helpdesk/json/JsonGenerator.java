package com.me.helpdesk.json;

import org.json.JSONObject;

/**
 * Wraps input for the help desk's v1 API, which reads it under operation.details.
 */
public class JsonGenerator {

	public static String getInputJson(JSONObject json) {
		return new JSONObject().put("operation", new JSONObject().put("details", json == null ? new JSONObject() : json)).toString();
	}
}
