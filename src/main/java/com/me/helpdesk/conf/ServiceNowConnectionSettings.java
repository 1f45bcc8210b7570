package com.me.helpdesk.conf;

import com.me.helpdesk.constants.HelpDeskConstants;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Connection settings of a ServiceNow instance, reached at PROTOCOL://INSTANCE (INSTANCE is
 * host[:port]) with basic auth (USER_NAME, PASSWORD) or, with IS_OAUTH, a bearer ACCESS_TOKEN.
 */
public class ServiceNowConnectionSettings extends HttpHelpDeskConnectionSettings implements HelpDeskConstants {

	private static final Map<String, String> FQDN_HOST_NAMES = new ConcurrentHashMap<String, String>();

	private String protocol;
	private String instance;
	private String userName;
	private String password;
	private String accessToken;

	public ServiceNowConnectionSettings(String protocol, String instance, String userName, String password) {
		this.protocol = protocol;
		this.instance = instance;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * OAuth: the access token is sent as a bearer token.
	 */
	public ServiceNowConnectionSettings(String protocol, String instance, String accessToken) {
		this.protocol = protocol;
		this.instance = instance;
		this.accessToken = accessToken;
	}

	/**
	 * IS_OAUTH ("true") and ACCESS_TOKEN only in OAuth mode, USER_NAME and PASSWORD otherwise.
	 */
	@Override
	public Map<String, String> getConnectionProps() {
		Map<String, String> connectionProps = new HashMap<String, String>();
		connectionProps.put(PROTOCOL, protocol);
		connectionProps.put(INSTANCE, instance);
		if (accessToken != null) {
			connectionProps.put(IS_OAUTH, String.valueOf(true));
			connectionProps.put(ACCESS_TOKEN, accessToken);
		} else {
			connectionProps.put(USER_NAME, userName);
			connectionProps.put(PASSWORD, password);
		}
		return connectionProps;
	}

	/**
	 * @return the canonical name of the instance's host (any :port dropped), or null when it
	 *         cannot be resolved
	 */
	public String getFqdnHostName(String hostName) {
		String host = hostName.split(":")[0];
		if (!FQDN_HOST_NAMES.containsKey(host)) {
			try {
				FQDN_HOST_NAMES.put(host, InetAddress.getByName(host).getCanonicalHostName());
			} catch (Exception e) {
				logger.log(Level.WARNING, "ServiceNowConnectionSettings | Getting fqdnHostName for Host = {0} | Exception={1}",
						new String[] { host, e.getMessage() });
			}
		}
		return FQDN_HOST_NAMES.get(host);
	}
}
