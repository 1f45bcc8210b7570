/*
 * Holds the instance name and key for the on-demand help desk connection, turns them into a
 * property map, and offers two host-name helpers. The OAuth flag decides which of two property
 * names the key is published under. The URL helper pulls a host out of a URL string. The FQDN
 * helper resolves a host and caches the result in a map shared by all instances.
 */
package com.me.helpdesk.conf;

import com.me.helpdesk.constants.HelpDeskConstants;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * ServiceDeskPlusOnDemandConnectionSettings
 *
 */
public class SDPODConnectionSettings extends HttpHelpDeskConnectionSettings implements HelpDeskConstants {

	private String instance;
	private String techkey;
	/**
	 * Set only by the three-argument constructor; it decides whether techkey is sent as an access
	 * token or as a REST API key.
	 */
	private boolean isOAuth = false;
	private String apmVersion;

	public SDPODConnectionSettings() {
	}

	public SDPODConnectionSettings(String instance, String techkey) {
		this.instance = instance;
		this.techkey = techkey;
	}

	public SDPODConnectionSettings(String instance, String techkey, boolean isOAuth) {
		this.instance = instance;
		this.techkey = techkey;
		this.isOAuth = isOAuth;
	}

	/**
	 * 
	 * @return connection properties for help desk integration
	 */
	@Override
	public Map<String, String> getConnectionProps() {
		Map<String, String> connectionProps = new HashMap<String, String>();
		connectionProps.put(HelpDeskConstants.INSTANCE, instance);
		// The IS_OAUTH entry is added only in this branch, so its absence means API-key mode.
		if (isOAuth) {
			connectionProps.put(HelpDeskConstants.IS_OAUTH, String.valueOf(isOAuth));
			connectionProps.put(HelpDeskConstants.ACCESS_TOKEN, techkey);
		} else {
			connectionProps.put(HelpDeskConstants.REST_API_KEY, techkey);
		}
		return connectionProps;
	}

	public String getApmVersion() {
		return apmVersion;
	}

	public void setApmVersion(String apmVersion) {
		this.apmVersion = apmVersion;
	}

	/**
	 * This is static, so each host's first successful lookup is shared by every instance.
	 */
	private static final Map<String, String> fqdnHostNames = new ConcurrentHashMap<String, String>();

	public String getFqdnHostName(String hostName) {
		// A cached host returns without a lookup; a failed lookup stores nothing, so the next call
		// for that host tries again.
		if (fqdnHostNames.containsKey(hostName)) {
			return fqdnHostNames.get(hostName);
		}
		try {
			fqdnHostNames.put(hostName, InetAddress.getByName(hostName).getCanonicalHostName());
		} catch (Exception e) {
			String[] dataObject = new String[] { hostName, e.getMessage() };
			logger.log(Level.WARNING,
					"SDPODConnectionSetting | Getting fqdnHostName for Host = {0} | Exception={1}",
					dataObject);
			logger.log(Level.WARNING, "Exception", e);
		}
		// Null when the lookup above failed.
		return fqdnHostNames.get(hostName);
	}

	public String getHostNameFromURL(String sdpOdUrl) {
		String hostName = null;
		try {
			URL url = new URL(sdpOdUrl);
			hostName = url.getHost();
		} catch (Exception e) {
			String[] dataObject = new String[] { sdpOdUrl, e.getMessage() };
			logger.log(Level.WARNING,
					"SDPODConnectionSettings.getHostNameFromURL() | Getting HostName from SDPOD Url = {0} | Exception={1}",
					dataObject);
			logger.log(Level.WARNING, "Exception", e);
		}
		// Fallback for strings that URL rejects, such as an unknown scheme, or that give an empty
		// host.
		if (hostName == null || "".equals(hostName)) {
			String[] hostUrl = sdpOdUrl.split("://");
			if (hostUrl.length < 2) {
				logger.log(Level.WARNING, "SDPODConnectionSettings.getHostNameFromURL() | Incorrect SDPURL  = {0} }",
						sdpOdUrl);
				return null;
			}
			hostName = hostUrl[1].split("/")[0];
		}
		return hostName;
	}
}
