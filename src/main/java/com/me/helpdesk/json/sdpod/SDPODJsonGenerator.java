package com.me.helpdesk.json.sdpod;

import org.json.JSONObject;

/**
 * Wraps a request's fields for the v3 API, which reads them under "request".
 */
public class SDPODJsonGenerator {

	public static String getInputJson(JSONObject json) {
		return new JSONObject().put("request", json == null ? new JSONObject() : json).toString();
	}
}
