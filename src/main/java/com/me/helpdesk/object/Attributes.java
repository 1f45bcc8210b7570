package com.me.helpdesk.object;

import java.util.HashMap;
import java.util.Map;

/**
 * Free-form named values carried beside an object's own fields. Null values are kept.
 */
public class Attributes {

	private Map<String, Object> attributes = new HashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Adds the given values to those already held, replacing values under the same names.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes.putAll(attributes);
	}

	@Override
	public String toString() {
		return ",\n attributes=" + attributes;
	}
}
