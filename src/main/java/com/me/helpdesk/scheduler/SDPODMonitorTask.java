/*
 * Checks whether the configured help desk instance answers a request for the priority admin
 * operation. If it does, run marks the request handler as running and stops the job registered as
 * SDPOD_MONITOR_TASK_NAME. isHDRunning fills a Properties config for URLDataCollector with the
 * URL, the headers for the chosen auth mode, optional proxy settings and an auth query string, and
 * reads the response code from the returned map. Code 200 means running. Unlike HDMonitorTask,
 * this class does not touch the mediator's additional map.
 */
package com.me.helpdesk.scheduler;

import com.manageengine.eum.url.datacollection.URLDataCollector;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.SDPODConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPODMonitorTask extends CMDBTimerTask implements
		HelpDeskConstants {

	private static Logger logger = Logger.getLogger("CMDB");

	public SDPODMonitorTask(String jobName) {
		super(jobName);
	}

	@Override
	public void run() {
		HelpDesk hd = null;
		try {
			hd = HelpDeskConfParser.getHelpDesk();
		} catch (HelpDeskException e1) {
			logger.log(Level.FINE, "Exception occured {0}", e1);
		}
		if (hd != null) {
			final AdminOperationObject adminOperationObject = new AdminOperationObject(
					HelpDeskConstants.AdminOperation.priority);
			try {
				HelpDeskRequest request = HelpDeskConfParser.getHelpDesk()
						.getHelpDeskFactory().getReqObjGenerator()
						.getHDRequest(adminOperationObject);
				boolean hdRunning = isHDRunning(request);
				if (hdRunning) {
					HelpDeskConfParser.getHelpDesk().getHelpDeskFactory()
							.getRequestHandler().setHDRunning(true);
					try {
						// The job is stopped by the constant name rather than getJobName(), so
						// this only works if the job was registered under that constant.
						CMDBActivityManager.stopJob(SDPOD_MONITOR_TASK_NAME);
					} catch (Exception e) {
						logger.log(Level.FINE, "Exception occured ", e);
					}
				}
			} catch (HelpDeskException e) {
				logger.log(Level.FINE, "Exception occured ", e);
			}
		}
	}

	private boolean isHDRunning(HelpDeskRequest request) {

		boolean hdRunning = false;
		String sdpOdUrl = "";
		String proxyHost = null, proxyPort = null, proxyUser = null, proxyDebug = "";

		try {
			logger.log(Level.FINE, "isHDRunning - request url  {0}",
					new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString());

			SDPODConnectionSettings sdpOdConnSettings = (SDPODConnectionSettings) HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getHelpDeskConnectionSettings();

			// Boolean.valueOf is true only for a case-insensitive "true"; a missing or other value
			// selects API-key mode.
			boolean isOAuth = Boolean.valueOf(sdpOdConnSettings
					.getConnectionProps().get("IS_OAUTH"));
			// In OAuth mode the access token is sent in a header; otherwise REST_API_KEY goes into
			// the query string below.
			String technkey = isOAuth ? sdpOdConnSettings
					.getConnectionProps().get("ACCESS_TOKEN")
					: sdpOdConnSettings.getConnectionProps().get(
							"REST_API_KEY");
			sdpOdUrl = new StringBuilder(getHelpDeskUrl()).append(
					request.getUrlPath()).toString();
			URLDataCollector url = new URLDataCollector();
			Properties config = new Properties();

			config.put("a", sdpOdUrl);
			config.put("m", "G");
			config.put("sotimeout", "60");

			// Header names and values are listed in matching order, joined by "_sep_". In OAuth
			// mode a second pair carries Authorization with a token prefix followed by technkey.
			String headernames = isOAuth ? "Accept_sep_Authorization"
					: "Accept";
			String headervalue = isOAuth ? "vnd.manageengine.com.v3+json_sep_Zoho-oauthtoken "
					+ technkey : "vnd.manageengine.com.v3+json";
			config.put("hn", headernames);
			config.put("hv", headervalue);
			config.put("webContent", "yes");

			String instance = sdpOdConnSettings.getConnectionProps()
					.get("INSTANCE");
			boolean isProxyRequired = sdpOdConnSettings.isProxyRequired();
			// If no host name comes back for the URL, the method returns false before any request
			// is sent.
			String hostName = sdpOdConnSettings.getHostNameFromURL(sdpOdUrl);
			if (hostName == null) {
				return false;
			}
			// Falls back to the plain host name when no FQDN is found; the mediator decides from
			// both names whether to route through the proxy.
			String fqdnHostName = sdpOdConnSettings.getFqdnHostName(hostName) != null ? sdpOdConnSettings
					.getFqdnHostName(hostName) : hostName;
			if (HelpDeskConfParser.getHelpDesk().getHelpDeskFactory()
					.getMediator().isProxyRequired(hostName, fqdnHostName)) {

				// The proxy host, port and user are also kept in locals, and only those go into
				// the debug text; the password goes only into config.
				config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
				Properties proxyprop = sdpOdConnSettings.getProxyProperties();
				proxyHost = proxyprop
						.getProperty("host");
				proxyPort = proxyprop
						.getProperty("port");
				proxyUser = proxyprop
						.getProperty("username");
				config.put(
						"proxyHost",
						proxyprop
								.getProperty("host"));
				config.put(
						"proxyPort",
						proxyprop
								.getProperty("port"));
				config.put(
						"proxyUsername",
						proxyprop
								.getProperty("username"));
				config.put(
						"proxyPassword",
						proxyprop
								.getProperty("password"));

			} else {
				config.put("isProxyRequired", String.valueOf(Boolean.FALSE));
			}

			String requestUrl = new StringBuilder(getHelpDeskUrl())
					.append(request.getUrlPath()).toString();
			// The request's own input data is replaced below: only the auth query string is sent
			// as PD.
			String inputData = request.getInputData();

			StringBuilder queryString = new StringBuilder("");

			// In API-key mode, key "k1" gives "scope=sdpodapi&authtoken=k1&", and the trailing "&"
			// is trimmed. In OAuth mode the string stays empty and PD is empty.
			if (!isOAuth) {
				queryString.append("scope").append("=").append("sdpodapi")
						.append("&");
				queryString.append("authtoken").append("=").append(technkey)
						.append("&");
			}
			if (queryString.length() > 0) {
				queryString.deleteCharAt(queryString.length() - 1);
			}
			inputData = queryString.toString();
			// inputData carries the auth token, so only the url is logged
			logger.log(Level.INFO, "requestUrl:" + requestUrl);

			config.put("PD", inputData);
			config.put("returnRespStr", Boolean.TRUE.toString());
			HashMap hm = url.startDatacollection(config);
			String respCodeStr = (String) hm
					.get("responsecode");
			// A missing response code makes parseInt throw, and the catch then returns false.
			int respCode = Integer.parseInt(respCodeStr);
			String responseString = (String) hm
					.get("htmlresponse");
			// The debug text follows the settings' own proxy flag, not the mediator's decision, so
			// the proxy locals can still be null here.
			if (isProxyRequired)
				proxyDebug = new StringBuilder("isProxyRequired : ")
						.append(isProxyRequired).append("proxyHost: ")
						.append(proxyHost).append("proxyPort: ")
						.append(proxyPort).append("proxyUser: ")
						.append(proxyUser).toString();

			logger.log(Level.INFO,
					"SDPODMonitorTask - request url: {0} - respCode: {1}, Status text:{2} , {3}",
					new String[] { requestUrl, respCode + "", responseString,
							proxyDebug });

			// Any code other than 200, including redirects, counts as not running; the collector's
			// errorCode is logged for diagnosis.
			if (respCode != 200) {
				hdRunning = false;
				String errorCode = (String) hm.get("errorCode");
				logger.log(
						Level.WARNING,
						"Exception while connecting to HD: request url: " + requestUrl
								+ "\nrequest Object:" + request + " errorCode:" + errorCode
								+ " " + proxyDebug);
			} else {
				hdRunning = true;
			}
		} catch (Exception e) {
			// Every failure, including a wrong settings cast, ends here and leaves hdRunning
			// false.
			logger.log(Level.INFO, "SDPODMonitorTask - Error Connecting to " + sdpOdUrl + " exception: "
										+ e.getMessage() + " " + proxyDebug);

			e.printStackTrace();
		}
		return hdRunning;
	}

	/**
	 * The INSTANCE value is used as the whole base URL, with no protocol or port added. A
	 * HelpDeskException gives null, and the first log statement in isHDRunning then throws inside
	 * its try, so the probe returns false.
	 */
	private String getHelpDeskUrl() {
		String toReturn = null;
		try {
			HelpDeskConnectionSettings hdConnectionSettings = HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getHelpDeskConnectionSettings();
			Map<String, String> hdconnectionProps = hdConnectionSettings
					.getConnectionProps();
			toReturn = hdconnectionProps.get("INSTANCE");
		} catch (HelpDeskException e) {
			logger.log(Level.FINE, "Exception occured {0}", e);
		}
		return toReturn;
	}
}
