package com.me.helpdesk.conf;

import com.me.helpdesk.constants.HelpDeskConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Connection settings of a help desk reached over HTTP at PROTOCOL://HOST_NAME:PORT_NO with a
 * REST API key. A proxy is used when the JVM's http.proxyHost is set.
 */
public class HttpHelpDeskConnectionSettings implements HelpDeskConnectionSettings {

	protected static Logger logger = Logger.getLogger("CMDB");

	private String protocol;
	private String hostName;
	private String portNo;
	private String restApiKey;

	public HttpHelpDeskConnectionSettings() {
	}

	public HttpHelpDeskConnectionSettings(String protocol, String hostName, String portNo, String restApiKey) {
		this.protocol = protocol;
		this.hostName = hostName;
		this.portNo = portNo;
		this.restApiKey = restApiKey;
	}

	@Override
	public Map<String, String> getConnectionProps() {
		Map<String, String> connectionProps = new HashMap<String, String>();
		connectionProps.put(HelpDeskConstants.PROTOCOL, protocol);
		connectionProps.put(HelpDeskConstants.HOST_NAME, hostName);
		connectionProps.put(HelpDeskConstants.PORT_NO, portNo);
		connectionProps.put(HelpDeskConstants.REST_API_KEY, restApiKey);
		return connectionProps;
	}

	public boolean isProxyRequired() {
		return System.getProperty("http.proxyHost") != null;
	}

	/**
	 * @return host, port, username and password of the JVM's proxy settings; absent ones are left out
	 */
	public Properties getProxyProperties() {
		Properties proxyProps = new Properties();
		String[][] keys = { { "host", "http.proxyHost" }, { "port", "http.proxyPort" }, { "username", "http.proxyUser" }, { "password", "http.proxyPassword" } };
		for (String[] key : keys) {
			if (System.getProperty(key[1]) != null) {
				proxyProps.put(key[0], System.getProperty(key[1]));
			}
		}
		return proxyProps;
	}
}
