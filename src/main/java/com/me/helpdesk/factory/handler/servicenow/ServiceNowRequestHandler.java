/*
 * Sends help desk requests to a ServiceNow instance over HTTP through URLDataCollector and wraps
 * each reply in a response adapter built by reflection. It also tracks whether the desk is
 * reachable, using the static flags firstTime and hDRunning, which all instances share. The first
 * request is always tried. Later requests go out only while the desk is marked running; otherwise
 * the handler re-marks it down, checks that the monitor task is scheduled, and returns a
 * not-connected response. A failed or suspect reply marks the desk down and schedules the monitor
 * task, and a good reply marks it running.
 */
package com.me.helpdesk.factory.handler.servicenow;

import com.manageengine.eum.url.datacollection.URLDataCollector;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.ServiceNowConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.HelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNowRequestHandler extends AbstractHelpDeskHandler implements HelpDeskConstants, HelpDeskHandler, RequestHandler {
    private static Logger logger = Logger.getLogger("CMDB");
    /**
     * This stays true until the first request finishes or the monitor task is started, so the
     * first call is sent even though hDRunning starts false.
     */
    private static boolean firstTime = true;
    private static boolean hDRunning = false;
    HelpDeskConnectionSettings hdConnectionSettings;
    /**
     * This is the default adapter class, replaced by a non-blank RESPONSEADAPTER preference.
     */
    private String responseAdapter = "com.me.helpdesk.response.XmlDocumentAdapter";
    /**
     * If loading fails this stays null; building a response in sendRequest then throws, and its
     * catch treats that as a connection error.
     */
    private Constructor<?> responseAdapterConstructor = null;

    public ServiceNowRequestHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
        super(handlerConf, hdFactory);
        hdConnectionSettings = (HelpDeskConnectionSettings) conf.getAttribute("HD_CONNECTION_SETTINGS");
        if(handlerConf.getPreferenceValue("RESPONSEADAPTER") != null && !handlerConf.getPreferenceValue("RESPONSEADAPTER").equalsIgnoreCase(""))
        	responseAdapter = handlerConf.getPreferenceValue("RESPONSEADAPTER");
        try
        {
                Class<?> c = Class.forName(responseAdapter);
                // The adapter class needs a public constructor taking exactly these five parameter
                // types, in the order the arguments are passed when a response is built.
                responseAdapterConstructor = c.getConstructor(new Class[] { HelpDeskRequest.class, Integer.class, String.class, HelpDeskConstants.Modules.class ,String.class });
        }
        catch (Exception e)
        {
                logger.log(Level.WARNING, "Exception occured {0}", e);
        }
    }

    @Override
    public HelpDeskResponse sendMultiPartRequest(HelpDeskRequest request) {
		return null;
    }

    @Override
    public HelpDeskResponse sendRequest(HelpDeskRequest request) {
        // This not-connected response is returned whenever no adapter is built: skipped sends,
        // status 0, 613 or other codes, and exceptions.
        HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation());
        String sNowUrl = new StringBuilder(getHelpDeskUrl())
                .append(request.getUrlPath()).toString();
        resp.setEndpointUrl(sNowUrl);
        resp.setRequestBody(request.getInputData());
        // Once the desk is down after the first call, every request re-marks it down and makes
        // sure the monitor task is scheduled, and nothing is sent until setHDRunning(true) is
        // called.
        if (!hDRunning && !firstTime) {
            logger.log(Level.WARNING, "SERVICENOW IS NOT RUNNING - initiating the ServiceNowMonitorTask ");
            initiateHDMonitorTask();
        }
        if (hDRunning || firstTime) {
            logger.log(Level.FINE, "request Object {0}", request); 
            String method = "P";
            String accessToken = null;
            String userName = null;
            String password = null;

            ServiceNowConnectionSettings sNowConnSettings = (ServiceNowConnectionSettings) (hdFactory.getMediator().getHelpDeskConnectionSettings());
		 // Any value other than a case-insensitive "true", including a missing one, selects user
		 // name and password.
		 boolean isOAuth = Boolean.valueOf(sNowConnSettings.getConnectionProps().get("IS_OAUTH"));
            if (isOAuth) {
			accessToken = sNowConnSettings.getConnectionProps().get("ACCESS_TOKEN");
		} else {
			userName = sNowConnSettings.getConnectionProps().get("USER_NAME");
			password = sNowConnSettings.getConnectionProps().get("PASSWORD");
		}

            String proxyHost = null;
            String proxyPort = null;
            String proxyUser = null;
            String proxyDebug = "";

            String responseString = "";

            boolean isProxyRequired = sNowConnSettings.isProxyRequired();
            boolean connectionError = false;
            try {
                logger.log(Level.FINE, "request url  {0} \nrequest Object {1} ", new Object[]{new StringBuilder(getHelpDeskUrl())
                            .append(request.getUrlPath()).toString(), request});
                // The method codes map as PUT to "J_PUT", GET to "G", PATCH to "A", DELETE to "D",
                // and every other method to "J".
                method = request.getMethod() == HelpDeskConstants.Method.PUT ? "J_PUT" : (request.getMethod() == HelpDeskConstants.Method.GET) ? "G" : (request.getMethod() == HelpDeskConstants.Method.PATCH) ? "A" : (request.getMethod() == HelpDeskConstants.Method.DELETE) ? "D" : "J" ;
                URLDataCollector url = new URLDataCollector();
		  Properties config = new Properties();
                if (!isOAuth) {
			config.put("un", userName);
			config.put("ps", password);
		  }
                config.put("a", sNowUrl);
                config.put("m", method);
                config.put("sotimeout", "60");
                // Header names and values each travel as one string joined by "_sep_", in matching
                // order; the bearer token is added only with OAuth.
                String headernames = isOAuth ? "Accept_sep_Content-Type_sep_Authorization" : "Accept_sep_Content-Type";
        		String headervalue = isOAuth ? "application/json_sep_application/json_sep_Bearer " + accessToken : "application/json_sep_application/json";
        		config.put("hn", headernames);
			config.put("hv", headervalue);
                config.put("webContent", "yes");
                String instance = sNowConnSettings.getConnectionProps().get("INSTANCE");
                // The instance itself is used when no FQDN is known for it.
                String fqdnHostName = sNowConnSettings.getFqdnHostName(instance) != null ? sNowConnSettings.getFqdnHostName(instance) : instance;
                // The mediator decides per instance and host whether the proxy settings are
                // attached.
                if (hdFactory.getMediator().isProxyRequired(instance, fqdnHostName)) {
                    config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
                    Properties proxyprop = sNowConnSettings.getProxyProperties();
                    proxyHost = proxyprop.getProperty("host");
                    proxyPort = proxyprop.getProperty("port");
                    proxyUser = proxyprop.getProperty("username");
                    config.put("proxyHost", proxyHost);
                    config.put("proxyPort", proxyPort);
                    config.put("proxyUsername", proxyUser);
                    config.put("proxyPassword", proxyprop.getProperty("password"));
                } else {
                    config.put("isProxyRequired", String.valueOf(Boolean.FALSE));
                }

			String inputData = request.getInputData();
			// A GET for CI or relationship modules keeps its input as it is and sets
			// encodedPostPayload. Any other GET with input is turned into a query string, so
			// {"a":"1","b":"2"} becomes "a=1&b=2" in key iteration order.
			if ("G".equals(method)
					&& (HelpDeskConstants.Modules.CI == request.getModule() || HelpDeskConstants.Modules.CI_RELATIONSHIP == request.getModule())) {
				config.put("encodedPostPayload", Boolean.TRUE);

			} else if ("G".equals(method) && inputData != null && !inputData.isEmpty()) {
				JSONObject inputJSONData = new JSONObject(request.getInputData());
				StringBuilder queryString = new StringBuilder("");
				for (Iterator key = inputJSONData.keys(); key.hasNext();) {
					String keyString = (String) key.next();
					try {
						queryString.append(keyString).append("=").append(inputJSONData.getString(keyString))
								.append("&");
					} catch (JSONException e) {
						// A key whose value getString rejects is left out, and the remaining keys
						// are still sent.
						e.printStackTrace();
					}
				}
				// This drops the trailing "&" left by the loop.
				if (queryString.length() > 0) queryString.deleteCharAt(queryString.length() - 1);
				inputData = queryString.toString();
			}

			// Only PATCH sets rbc to "J".
			if("A".equals(method)) {
				config.put("rbc", "J");
			}
			String requestUrl = new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString();
			logger.log(Level.INFO, "requestUrl:" + requestUrl + ", inputData: " + inputData);
			// PD is set only for non-empty input, so a bodiless request sends no payload entry.
			if (inputData != null && !inputData.isEmpty()) {
				config.put("PD", inputData);
			}
			config.put("returnRespStr", "true");
                HashMap hm = url.startDatacollection(config);
                String respCodeStr = (String) hm.get("responsecode");
                // A missing or non-numeric response code throws here and ends in the catch as a
                // connection error.
                int respCode = Integer.parseInt(respCodeStr);
                responseString = (String) hm.get("htmlresponse");
                if (isProxyRequired) {
                    proxyDebug = new StringBuilder("isProxyRequired : ").append(isProxyRequired)
                            .append("proxyHost: ").append(proxyHost)
                            .append("proxyPort: ").append(proxyPort)
                            .append("proxyUser: ").append(proxyUser).toString();
                }
                logger.log(Level.INFO, "request url: {0} - respCode: {1}, Status text:{2} , {3}", new String[]{requestUrl, respCode + "", responseString, proxyDebug});
                // Statuses 200, 201 and 404 are always parsed. Status 400 is also parsed for
                // CI_TYPE and 403 for CI_TYPE_ATTRIBUTE, and any status from 400 to 500 for CI and
                // CI_RELATIONSHIP. The body must parse as a JSON object, otherwise the catch
                // treats the reply as a connection error.
                if (respCode == 200 || respCode == 201 || respCode == 404
                		|| (HelpDeskConstants.Modules.CI_TYPE == request.getModule() && respCode == 400)
				|| (respCode == 403
						&& HelpDeskConstants.Modules.CI_TYPE_ATTRIBUTE == request.getModule())
						|| (HelpDeskConstants.Modules.CI == request.getModule() && (respCode >= 400 && respCode <= 500))
						|| (HelpDeskConstants.Modules.CI_RELATIONSHIP == request.getModule()
								&& (respCode >= 400 && respCode <= 500))) {
                    // Fails with an exception when the response is not valid JSON
                    new JSONObject(responseString.toString());
                    resp = (HelpDeskResponse) responseAdapterConstructor.newInstance(new Object[]{request, Integer.valueOf(respCode), responseString.toString(), request.getModule(), request.getOperation()});
                    logger.log(Level.INFO, "Servicenow: response Object: {0} \nrequest url: {1}", new String[]{resp + "", new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString()});
                } else if (respCode == 204) {
                    // A 204 is wrapped without the JSON check.
                    resp = (HelpDeskResponse) responseAdapterConstructor.newInstance(new Object[]{request, Integer.valueOf(respCode), responseString.toString(), request.getModule(), request.getOperation()});
                    logger.log(Level.INFO, "Servicenow : Parsed " + respCode + " response");
                } else if (respCode == 0) {
                    // A response code of 0 means no HTTP status came back; the collector's
                    // errorCode tells the cases apart, and resp stays the not-connected adapter.
                    String errorCode = (String) hm.get("errorCode");
                    if ("5301".equals(errorCode)) {
                        logger.log(Level.WARNING, new StringBuilder("ConnectException while connecting to HD: request url: ")
                                .append(new StringBuilder(getHelpDeskUrl())
                                        .append(request.getUrlPath()).toString())
                                .append("\nrequest Object:")
                                .append(request).append(" errorCode:").append(errorCode).append(" ").append(proxyDebug).toString());
                        // Only error code 5301, which the code logs as a connect failure,
                        // schedules the monitor task here; 5110 is just logged.
                        initiateHDMonitorTask();
                    } else if ("5110".equals(errorCode)) {
                        logger.log(Level.WARNING, new StringBuilder("NoHttpResponseException while connecting to HD: request url: ")
                                .append(new StringBuilder(getHelpDeskUrl())
                                        .append(request.getUrlPath()).toString())
                                .append("\nrequest Object:")
                                .append(request).append(" errorCode:").append(errorCode).append(" ").append(proxyDebug).toString());
                    }
                } else if (respCode == 613) {
                    logger.log(Level.WARNING, "SocketTimeoutException while connecting to HD: request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new String[]{new StringBuilder(getHelpDeskUrl())
                                .append(request.getUrlPath()).toString(), respCode + "", (String) hm.get("htmlresponse"), proxyDebug});
                } else {
                    logger.log(Level.WARNING, "request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new String[]{new StringBuilder(getHelpDeskUrl())
                                .append(request.getUrlPath()).toString(), respCode + "", (String) hm.get("htmlresponse"), proxyDebug});
                }
            } catch (Exception e) {
            	connectionError = true;
                logger.log(Level.WARNING, "ServiceNowRequestHandler - Error Connecting to " + sNowUrl + " using User : " + userName + ", Response : " + responseString + ". Exception: " + e.getMessage());
                e.printStackTrace();
            } finally {
                resp.setEndpointUrl(sNowUrl);
                resp.setRequestBody(request.getInputData());
                resp.setResponseBody(responseString);
                // A 404 whose message is not "No Record found" is handled like an unreachable
                // desk, as is any exception. Both mark the desk down and schedule the monitor
                // task.
                if ((resp.getStatusCode() == 404 && (resp.getMessage() == null || !"No Record found".equalsIgnoreCase(resp.getMessage())))
                		|| connectionError) {
                    logger.log(Level.WARNING, "Exception while connecting to HD: request url: " + new StringBuilder(getHelpDeskUrl())
                            .append(request.getUrlPath()).toString()
                            + "\nrequest Object:" + request);
                    initiateHDMonitorTask();
                } else {
                    // Only the first good reply goes through setHDRunning, so the mediator hears
                    // hdUp; later good replies just set the flag without notifying it.
                    if (firstTime) {
                        firstTime = false;
                        setHDRunning(true);
                    } else {
                        hDRunning = true;
                    }
                }
            }
        }
        return resp;
    }
    private String getHelpDeskUrl() {
        Map<String, String> hdconnectionProps = hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps();
        return new StringBuilder(hdconnectionProps.get("PROTOCOL")).append("://").append(hdconnectionProps.get("INSTANCE")).toString();
    }
    @Override
    public  void setHDRunning(boolean isHDRunning){
        try {
            // The flag is set before the mediator is notified, so a failing mediator call, which
            // is logged only at FINE, still leaves the flag changed.
            hDRunning = isHDRunning;
            if (isHDRunning) {
                hdFactory.getMediator().hdUp();
            } else {
                hdFactory.getMediator().hdDown();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occured {0}", e);
        }
    }
    /**
    * Marks the help desk as down and schedules ServiceNowMonitorTask
    * if it is not scheduled already.
    */
    private void initiateHDMonitorTask() {
        try {
        	// Clearing firstTime here means later requests are gated only by hDRunning.
        	firstTime = false;
            setHDRunning(false);
            logger.log(Level.INFO, "inside initiateHDMonitorTask");
            // The scheduled check keeps repeated failures from starting duplicate monitor jobs.
            if (!CMDBActivityManager.isJobScheduled(SERVICENOW_MONITOR_TASK_NAME)) {
                logger.log(Level.INFO, "inside initiateHDMonitorTask if job is not scheduled already");
                CMDBActivityManager.startJob(SERVICENOW_MONITOR_TASK_NAME, SERVICENOW_MONITOR_TASK_CLASS, SERVICENOW_MONITOR_TASK_INITIAL_DELAY, SERVICENOW_MONITOR_TASK_SCHEDULE_INTERVAL);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while initiating HDMonitorTask: ", e);
        }
    }
}
