package com.me.helpdesk.scheduler;

import com.manageengine.eum.url.datacollection.URLDataCollector;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.ServiceNowConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNowMonitorTask extends CMDBTimerTask implements
		HelpDeskConstants {

	private static Logger logger = Logger.getLogger("CMDB");

	public ServiceNowMonitorTask(String jobName) {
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
			AdminOperationObject adminOperationObject = new AdminOperationObject(
					HelpDeskConstants.AdminOperation.urgency);
			try {
				HelpDeskRequest request = HelpDeskConfParser.getHelpDesk()
						.getHelpDeskFactory().getReqObjGenerator()
						.getHDRequest(adminOperationObject);
				boolean hdRunning = isHDRunning(request);
				// The fallback runs only when the first probe returned false. If building the
				// first request throws, the outer catch skips the fallback entirely.
				if (!hdRunning) {
					adminOperationObject = new AdminOperationObject(
							HelpDeskConstants.AdminOperation.urgencyFromTaskTable);
					request = HelpDeskConfParser.getHelpDesk()
							.getHelpDeskFactory().getReqObjGenerator()
							.getHDRequest(adminOperationObject);
					hdRunning = isHDRunning(request);
				}
				if (hdRunning) {
					HelpDeskConfParser.getHelpDesk().getHelpDeskFactory()
							.getRequestHandler().setHDRunning(true);
					try {
						CMDBActivityManager.stopJob(SERVICENOW_MONITOR_TASK_NAME);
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
		String sNowUrl = "";
		String accessToken = null, userName = null, password = null, proxyHost = null, proxyPort = null, proxyUser = null, proxyDebug = "";

		try {
			logger.log(
					Level.FINE,
					"isHDRunning - request url  {0}",
					new StringBuilder(getHelpDeskUrl()).append(
							request.getUrlPath()).toString());

			ServiceNowConnectionSettings sNowConnSettings = (ServiceNowConnectionSettings) HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getHelpDeskConnectionSettings();
			// Only a case-insensitive "true" selects OAuth; a missing IS_OAUTH falls back to user
			// name and password.
			boolean isOAuth = Boolean.valueOf(sNowConnSettings
					.getConnectionProps().get("IS_OAUTH"));
			if (isOAuth) {
				accessToken = sNowConnSettings.getConnectionProps()
						.get("ACCESS_TOKEN");
			} else {
				userName = sNowConnSettings.getConnectionProps().get(
						"USER_NAME");
				password = sNowConnSettings.getConnectionProps().get(
						"PASSWORD");
			}
			sNowUrl = new StringBuilder(getHelpDeskUrl()).append(
					request.getUrlPath()).toString();
			URLDataCollector url = new URLDataCollector();
			Properties config = new Properties();
			// Credentials go into config only in basic mode; in OAuth mode only the Authorization
			// header carries the token.
			if (!isOAuth) {
				config.put("un", userName);
				config.put("ps", password);
			}
			config.put("a", sNowUrl);
			config.put("m", "G");
			config.put("sotimeout", "60");

			// Names and values are paired by position across "_sep_": there are three pairs with
			// OAuth and two without, and both JSON headers come first.
			String headernames = isOAuth ? "Accept_sep_Content-Type_sep_Authorization"
					: "Accept_sep_Content-Type";
			String headervalue = isOAuth ? "application/json_sep_application/json_sep_Bearer "
					+ accessToken : "application/json_sep_application/json";
			config.put("hn", headernames);
			config.put("hv", headervalue);
			config.put("webContent", "yes");
			boolean isProxyRequired = sNowConnSettings.isProxyRequired();
			String instance = sNowConnSettings.getConnectionProps()
					.get("INSTANCE");
			// The proxy check is given the INSTANCE value itself, with its FQDN when one is found
			// and the instance otherwise.
			String fqdnHostName = sNowConnSettings.getFqdnHostName(instance) != null ? sNowConnSettings
					.getFqdnHostName(instance) : instance;
			if (HelpDeskConfParser.getHelpDesk().getHelpDeskFactory()
					.getMediator().isProxyRequired(instance, fqdnHostName)) {

				config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
				Properties proxyprop = sNowConnSettings.getProxyProperties();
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
			String inputData = request.getInputData();
			// The request input must be JSON object text; anything else makes the constructor
			// throw, and the outer catch returns false.
			JSONObject inputJSONData = new JSONObject(request.getInputData());

			StringBuilder queryString = new StringBuilder("");
			// Each key becomes "key=value&" in whatever order keys() yields, so {"a":"1","b":"x"}
			// may give "a=1&b=x&". A key whose value getString rejects is skipped after its stack
			// trace is printed, and the rest are still sent.
			for (Iterator key = inputJSONData.keys(); key.hasNext();) {

				String keyString = (String) key.next();
				try {
					queryString.append(keyString).append("=")
							.append(inputJSONData.getString(keyString))
							.append("&");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			// The trailing "&" is trimmed; an empty JSON object leaves PD empty.
			if (queryString.length() > 0) {
				queryString.deleteCharAt(queryString.length() - 1);
			}
			inputData = queryString.toString();
			logger.log(Level.INFO, "requestUrl:" + requestUrl
					+ ", inputData: " + inputData);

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
			// the proxy locals may be null here.
			if (isProxyRequired)
				proxyDebug = new StringBuilder("isProxyRequired : ")
						.append(isProxyRequired).append("proxyHost: ")
						.append(proxyHost).append("proxyPort: ")
						.append(proxyPort).append("proxyUser: ")
						.append(proxyUser).toString();

			logger.log(Level.INFO,
					"ServiceNowMonitorTask - request url: {0} - respCode: {1}, Status text:{2} , {3}",
					new String[] { requestUrl, respCode + "", responseString,
							proxyDebug });
			// Any code other than 200 counts as not running, which lets run try the fallback
			// request.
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
			// userName is null in OAuth mode, so the log then shows "null"; the method still
			// returns false.
			logger.log(Level.INFO, "ServiceNowRequestHandler - Error Connecting to " + sNowUrl
													+ " using User : " + userName + ", exception: "
													+ e.getMessage() + " " + proxyDebug);
			e.printStackTrace();
		}
		return hdRunning;
	}

	private String getHelpDeskUrl() {
		String toReturn = null;
		try {
			HelpDeskConnectionSettings hdConnectionSettings = HelpDeskConfParser
					.getHelpDesk().getHelpDeskFactory().getMediator()
					.getHelpDeskConnectionSettings();
			Map<String, String> hdconnectionProps = hdConnectionSettings
					.getConnectionProps();
			toReturn = new StringBuilder(hdconnectionProps.get("PROTOCOL"))
					.append("://").append(hdconnectionProps.get("INSTANCE"))
					.toString();
		} catch (HelpDeskException e) {
			logger.log(Level.FINE, "Exception occured {0}", e);
		}
		return toReturn;
	}
}
