package com.me.helpdesk.conf;

import java.util.HashMap;
import java.util.Map;

/**
 * One handler's entry in the conf: its class, policies and preferences, plus attributes the
 * parser attaches (the connection settings). Attributes may hold null values.
 */
public class HandlerConf {

	private String handlerClass;
	private Map<String, String> policies;
	private Map<String, String> preferences;
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public HandlerConf(String handlerClass, Map<String, String> policies, Map<String, String> preferences) {
		this.handlerClass = handlerClass;
		this.policies = policies;
		this.preferences = preferences;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	/**
	 * @return the preference value, or null when there are no preferences or the name is absent
	 */
	public String getPreferenceValue(String name) {
		return preferences == null ? null : preferences.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		return "HandlerConf [handlerClass=" + handlerClass + ", policies=" + policies + ", preferences=" + preferences + "]";
	}
}
