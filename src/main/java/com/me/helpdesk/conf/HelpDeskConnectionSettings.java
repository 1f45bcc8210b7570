package com.me.helpdesk.conf;

import java.util.Map;

/**
 * How to reach a help desk: the properties are keyed by the HelpDeskConstants names (PROTOCOL,
 * HOST_NAME, PORT_NO, INSTANCE, REST_API_KEY, ...).
 */
public interface HelpDeskConnectionSettings {

	public Map<String, String> getConnectionProps();
}
