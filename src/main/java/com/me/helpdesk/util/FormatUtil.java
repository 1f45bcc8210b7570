package com.me.helpdesk.util;

import java.util.HashMap;
import java.util.Iterator;

public class FormatUtil {
	public static HashMap<String, String> sensitiveKeyMap;
	static {
		sensitiveKeyMap = new HashMap<String, String>();
		sensitiveKeyMap.put("apikey=[a-f0-9]{32}", "apikey=****"); //No I18N
		sensitiveKeyMap.put("apikey=RUM[a-zA-Z0-9]{32}", "apikey=****"); //No I18N
		sensitiveKeyMap.put("apiKey=[a-f0-9]{32}", "apiKey=****"); //No I18N
		sensitiveKeyMap.put("auth_token=[\\p{L}\\p{N}-_\\s]+", "auth_token=****"); // \p{L} = RE class(Any char from any lang),\p{N} = RE class(Any number char from any lang)  //No I18N
		sensitiveKeyMap.put("APIKEY=[a-f0-9]{32}", "APIKEY=****"); //No I18N
		sensitiveKeyMap.put("authtoken=[\\p{L}\\p{N}-_\\s]+", "authtoken=****"); // \p{L} = RE class(Any char from any lang),\p{N} = RE class(Any number char from any lang)  //No I18N
		sensitiveKeyMap.put("TECHNICIAN_KEY=[a-zA-Z0-9\\-]{0,100}", "TECHNICIAN_KEY=****"); //No I18N
		sensitiveKeyMap.put("REST_API_KEY=[a-zA-Z0-9\\-]{0,100}", "REST_API_KEY=****"); //No I18N
	}
	
	/**
	 * Null or empty input comes back unchanged. If a pattern throws, the message is returned with
	 * only the earlier replacements applied.
	 */
	public static String hideSensitiveDataForLog(String inputMsg) {
		try {
			if(inputMsg == null || "".equals(inputMsg)) { //No I18N
				return inputMsg;
			}
			// HashMap order is unspecified, so no pattern may rely on another one having run
			// first.
			Iterator<String> iter = sensitiveKeyMap.keySet().iterator();
			while(iter.hasNext()) {
				String key = iter.next();
				inputMsg = inputMsg.replaceAll(key, sensitiveKeyMap.get(key));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return inputMsg;
	}

	/**
	 * Values outside int range, such as 2147483648, give false.
	 */
	public static boolean isInteger(String str) {
		if (str == null) {
			return false;
		}
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
}
