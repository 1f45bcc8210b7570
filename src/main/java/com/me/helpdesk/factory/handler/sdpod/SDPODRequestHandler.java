/*
 * Sends help desk requests to the SDPOD instance whose base URL is the INSTANCE connection
 * property, and wraps each answer in a response adapter whose constructor is looked up by
 * reflection when the handler is built. sendRequest encodes the call into a Properties map for
 * URLDataCollector, then reads the HTTP code and body back out of the returned map. Two static
 * flags, firstTime and hDRunning, are shared by every instance and decide whether a request is
 * sent at all. Failures go through initiateHDMonitorTask, which marks the service down through the
 * mediator and schedules the monitor job that can bring it back. sendMultiPartRequest uploads a
 * file with HttpConnection instead.
 */
package com.me.helpdesk.factory.handler.sdpod;

import com.manageengine.eum.url.datacollection.URLDataCollector;
import com.manageengine.eum.url.httpclient.HttpConnection;
import com.manageengine.eum.url.httpclient.MultipartNVPair;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.SDPODConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.HelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SDPODRequestHandler extends AbstractHelpDeskHandler implements HelpDeskConstants, HelpDeskHandler,
	RequestHandler {

    private static Logger logger = Logger.getLogger("CMDB");
    /**
     * Static, so shared by all instances; stays true until the first successful answer or the
     * first call to initiateHDMonitorTask, and while true sendRequest sends even though hDRunning
     * is false.
     */
    private static boolean firstTime = true;
    /**
     * Static; when this is false and firstTime is false, sendRequest sends nothing and returns the
     * not-connected response.
     */
    private static boolean hDRunning = false;
    HelpDeskConnectionSettings hdConnectionSettings;
    /**
     * Default adapter class, replaced by the RESPONSEADAPTER preference only when that value is
     * non-null and non-empty.
     */
    private String responseAdapter = "com.me.helpdesk.response.XmlDocumentAdapter";
    private Constructor<?> responseAdapterConstructor = null;

    public SDPODRequestHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
	super(handlerConf, hdFactory);
	hdConnectionSettings = (HelpDeskConnectionSettings) conf.getAttribute("HD_CONNECTION_SETTINGS");
	if (handlerConf.getPreferenceValue("RESPONSEADAPTER") != null
		&& !handlerConf.getPreferenceValue("RESPONSEADAPTER").equalsIgnoreCase("")) {
	    responseAdapter = handlerConf.getPreferenceValue("RESPONSEADAPTER");
	}
	try {
	    Class<?> c = Class.forName(responseAdapter);
	    // The parameter order must match the newInstance calls below: request, response code
	    // (autoboxed to Integer), body, module, operation.
	    responseAdapterConstructor = c.getConstructor(HelpDeskRequest.class, Integer.class, String.class,
		    Modules.class, String.class);
	} catch (Exception e) {
	    // The failure is only logged, so the handler is still built with a null constructor.
	    logger.log(Level.WARNING, "Exception occured {0}", e);
	}
    }

    @Override
    public HelpDeskResponse sendRequest(HelpDeskRequest request) {
	// Returned as is when the service is marked down, when the host name can't be read, or when
	// the code falls outside the accepted set.
	HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation());
    	String sdpOdUrl = new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString();
        resp.setEndpointUrl(sdpOdUrl);
        resp.setRequestBody(request.getInputData());
        // While the service is known to be down, every call re-runs initiateHDMonitorTask;
        // hDRunning stays false, so the next check skips sending.
        if (!SDPODRequestHandler.hDRunning && SDPODRequestHandler.firstTime == false) {

            logger.log(Level.WARNING, "SDPOD IS NOT REACHABLE - initiating the SDPODMonitorTask ");
            initiateHDMonitorTask();
        }
        if (SDPODRequestHandler.hDRunning || SDPODRequestHandler.firstTime) {
            logger.log(Level.FINE, "request Object {0}", request);
            String method = "P";
            String responseString = "";
        	SDPODConnectionSettings sdpOdConnSettings = (SDPODConnectionSettings) this.hdFactory.getMediator().getHelpDeskConnectionSettings();
        	// Boolean.valueOf gives false for a missing IS_OAUTH, so the REST API key mode is the
        	// default.
        	boolean isOAuth = Boolean.valueOf(sdpOdConnSettings.getConnectionProps().get("IS_OAUTH"));
        	String technkey = isOAuth ? sdpOdConnSettings.getConnectionProps().get("ACCESS_TOKEN") : sdpOdConnSettings.getConnectionProps().get("REST_API_KEY");
        	String proxyHost = null;
        	String proxyPort = null;
        	String proxyUser = null;
        	String proxyDebug = "";
        	boolean isProxyRequired = sdpOdConnSettings.isProxyRequired();
        	boolean connectionError = false;
            // Starts at 404 so that an exception or early return before the code is parsed still
            // reaches the 404 handling in finally.
            int respCode = 404;
            try {
                logger.log(Level.FINE, "request url  {0} \nrequest Object {1} ", new Object[] { new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString(), request});
                // Maps the HTTP method to the collector's one-letter code: PUT is U, GET is G,
                // DELETE is D, anything else P.
                method = request.getMethod() == Method.PUT ? "U" : ((request.getMethod() == Method.GET) ? "G" : ((request.getMethod() == Method.DELETE) ? "D" : "P"));
                URLDataCollector url = new URLDataCollector();
                Properties config = new Properties();
                config.put("a", sdpOdUrl);
                config.put("m", method);
                config.put("sotimeout", "60");
                // Names and values are joined with "_sep_" in the same order, e.g. OAuth with an
                // APM version gives Accept_sep_Authorization_sep_ME-APM-Version and three matching
                // values.
                String headernames = isOAuth ? "Accept_sep_Authorization" : "Accept";
   				String headervalue = isOAuth ? "vnd.manageengine.com.v3+json_sep_Zoho-oauthtoken " + technkey : "vnd.manageengine.com.v3+json";
   				String apmVersion = sdpOdConnSettings.getApmVersion();
   				if (apmVersion != null && !apmVersion.isEmpty()) {
   					headernames = headernames + "_sep_ME-APM-Version";
   					headervalue = headervalue + "_sep_" + apmVersion;
   				}
   				config.put("hn", headernames);
   				config.put("hv", headervalue);
   				config.put("webContent", "yes");
                String hostName = sdpOdConnSettings.getHostNameFromURL(sdpOdUrl);
                // A return here still runs finally with respCode 404 and an empty body, which
                // normally starts the monitor task.
                if(hostName == null) {
                	return resp;
                }
                String fqdnHostName = sdpOdConnSettings.getFqdnHostName(hostName) != null ? sdpOdConnSettings.getFqdnHostName(hostName) : hostName;

    			// If this class can't be loaded, the exception goes to the catch below and nothing
    			// is sent.
    			Class<?> c  = Class.forName("com.adventnet.appmanager.util.ProxyUtil");
    			java.lang.reflect.Method refMethod = c.getDeclaredMethod("isProxyRequired", String.class);
    			refMethod.setAccessible(true);
    			// The proxy choice here comes from the mediator alone; the settings flag
    			// isProxyRequired only controls the debug text built after the call.
    			if (hdFactory.getMediator().isProxyRequired(hostName, fqdnHostName)) {
                    config.put("isProxyRequired", String.valueOf(Boolean.TRUE));
                    Properties proxyprop = sdpOdConnSettings.getProxyProperties();
        			proxyHost = proxyprop.getProperty("host");
                    proxyPort = proxyprop.getProperty("port");
                    proxyUser = proxyprop.getProperty("username");
                    config.put("proxyHost", proxyHost);
        			config.put("proxyPort", proxyPort);
        			config.put("proxyUsername", proxyUser);
        			config.put("proxyPassword", proxyprop.getProperty("password"));
        		} 
        		else {
                	config.put("isProxyRequired", String.valueOf(Boolean.FALSE));
        		}
                StringBuilder queryString = new StringBuilder("");
                // In API key mode the key travels in the form data, e.g.
                // "scope=sdpodapi&authtoken=KEY&input_data=...", while OAuth sends only the
                // payload part.
                if (!isOAuth) {
            		queryString.append("scope").append("=").append("sdpodapi").append("&");
            		queryString.append("authtoken").append("=").append(technkey).append("&");
                }
                String inputData = request.getInputData();

                if (inputData != null && !inputData.isEmpty()) {
                    config.put("encodedPostPayload", Boolean.TRUE);
                    // DELETE sends the payload as ids, other methods as input_data, URL-encoded as
                    // UTF-8.
                    queryString.append(request.getMethod() == Method.DELETE ? "ids=" : "input_data=").append(URLEncoder.encode(inputData, "UTF-8"));
                }
                
                config.put("PD",  queryString.toString());
                String requestUrl = new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString();
                logger.log(Level.INFO, "requestUrl:" + requestUrl + ", inputData: " + inputData);
                config.put("returnRespStr", "true");
                // The returned map supplies responsecode, htmlresponse and, when no HTTP answer
                // came, errorCode.
                HashMap hm = url.startDatacollection(config);
       
                String respCodeStr = (String) hm.get("responsecode");
                // A missing or non-numeric code throws here and is handled by the catch as a
                // connection error.
                respCode = Integer.parseInt(respCodeStr);
                responseString = (String) hm.get("htmlresponse");
                if (isProxyRequired) {
                    proxyDebug = new StringBuilder("isProxyRequired : ").append(isProxyRequired).append("proxyHost: ").append(proxyHost).append("proxyPort: ").append(proxyPort).append("proxyUser: ").append(proxyUser).toString();
                }
                logger.log(Level.INFO, "request url: {0} - respCode: {1}, Status text:{2} , {3}", new String[]{requestUrl, respCode + "", responseString,proxyDebug});
                // Accepted codes are 200, 201 and 400 to 500 inclusive, so 403 and 404 also get an
                // adapter before finally handles them; a body that is not JSON throws and leaves
                // the default response.
                if (respCode == 201 || respCode == 200 || (respCode >= 400 && respCode <= 500)) {
                    // fails with an exception if the response is not valid JSON
                    new JSONObject(responseString.toString());
                    resp = (HelpDeskResponse) responseAdapterConstructor.newInstance(request, respCode, responseString.toString(),request.getModule(), request.getOperation());
                    logger.log(Level.INFO, "SDPOD: response Object: {0} \nrequest url: {1}", new String[]{resp +"", new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString()});                    
                } else if (respCode == 0) { 	
                	// Code 0 means no HTTP answer; only error codes 5301, 5110 and 5401 start the
                	// monitor task, other codes just block the success update in finally.
                	connectionError = true;
                	String errorCode = (String) hm.get("errorCode");
                	if("5301".equals(errorCode) || "5110".equals(errorCode) || "5401".equals(errorCode)){
                		logger.log(Level.WARNING, "Exception while connecting to HD: request url: " + (new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString())
                    	 + "\nrequest Object:" + request + " errorCode:" + errorCode + " " + proxyDebug);
                    	initiateHDMonitorTask();
                	}
                	
                } else if (respCode == 613) {
                	// 613 is logged as a socket timeout and blocks the success update, but does
                	// not start the monitor task.
                	connectionError = true;
                	logger.log(Level.WARNING, "SocketTimeoutException while connecting to HD: request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}",
                        new String[]{new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString(), respCode + "", (String) hm.get("htmlresponse"),proxyDebug});
                } else {
                    logger.log(Level.WARNING, "request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}",
                            new String[]{new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString(), respCode + "", (String) hm.get("htmlresponse"), proxyDebug});
	            }
	        }
        	catch (Exception e) {
        		connectionError = true;
                logger.log(Level.WARNING, "SDPODRequestHandler - Error Connecting to " + sdpOdUrl + ", Response : " + responseString + ". Exception: " + e.getMessage());
                 e.printStackTrace();
            } finally {
                // Set again because resp may have been replaced by the adapter after the first
                // setting.
                resp.setEndpointUrl(sdpOdUrl);
                resp.setRequestBody(request.getInputData());
                resp.setResponseBody(responseString);
		        String uri = request.getUrlPath();
                // Last path segment; isTicketId is true only if it is all digits, e.g.
                // "/requests/123" gives "123" and true, while "/requests" gives false.
                String ticketId=uri.substring(uri.lastIndexOf("/") + 1,uri.length());	
                Pattern p = Pattern.compile("\\d+");
		        Matcher m = p.matcher(ticketId);
		        boolean isTicketId = m.matches();
                // A 404 marks the service down unless it is a note add, the logged-in technician
                // call, a missing or merged numeric ticket, or a body with status code 4000.
                if (respCode == 404 && responseString != null) {
                	if(TicketNotesOperation.ADD_NOTE.toString().equals(request.getOperation())){
               		  logger.log(Level.WARNING, "SDPOD - Unable to add note");
               		}
                    else if(AdminOperation.logged_in_tech.toString().equals(request.getOperation())){
               		  logger.log(Level.WARNING, "SDPOD - Unable to obtain the logged in technician details - API not supported");
               		}
                    else if((TicketOperation.EDIT_REQUEST.toString().equals(request.getOperation()) || 
               				TicketOperation.GET_REQUEST.toString().equals(request.getOperation()) ||
               				TicketOperation.CLOSE_REQUEST.toString().equals(request.getOperation())) && (responseString.indexOf("Invalid URL")!=-1 || responseString.indexOf("has been Merged with Parent Request")!=-1) && (isTicketId)){
               	        logger.log(Level.INFO, "SDPOD: response Object: {0} \nrequest url: {1}", new String[]{resp +"", new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString()});
               		    logger.log(Level.WARNING, "Operation - {0}, Invalid URL - ticket is deleted or does not exist ",new String[]{request.getOperation()});
               	    }
                    else if(responseString.indexOf("{\"response_status\":{\"status_code\":4000")!=-1){
                    	logger.log(Level.WARNING, "SDPOD - Specific request failed, hence not initiating monitor task | responseString : " + responseString);
                    }
                    else{
                        logger.log(Level.WARNING, "SDPOD Exception while connecting to HD: request url: " + (new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString())
                               + "\nrequest Object:" + request);
                        initiateHDMonitorTask();
                	}
                }
		        else if (respCode == 403) {
                	// A 403 always marks the service down and starts the monitor task.
                	logger.log(Level.WARNING, "Response code 403 while connecting to HD: request url: " + (new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString())
          			   + "\nrequest Object:" + request);
                	initiateHDMonitorTask();
		        }
	            else if (SDPODRequestHandler.firstTime && !connectionError) {
                    // Only the first success goes through setHDRunning and notifies the mediator.
                    // Later successes just set the flag. No answer (no connection, a timeout or an
                    // exception) leaves the flags as they are.
                    SDPODRequestHandler.firstTime = false;
                    this.setHDRunning(true);
                } else if (!connectionError) {
                    SDPODRequestHandler.hDRunning = true;
                }
            }
        }
        return resp;
    }

    /**
     * INSTANCE must be set; with a null value, new StringBuilder throws and sendRequest fails
     * before its try block.
     */
    private String getHelpDeskUrl() {
        Map<String, String> hdconnectionProps = hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps();
        return hdconnectionProps.get("INSTANCE");
    }

    @Override
    public void setHDRunning(boolean isHDRunning) {
        try {
            // The flag changes before the mediator is told, so it keeps the new value even when
            // hdUp or hdDown throws.
            SDPODRequestHandler.hDRunning = isHDRunning;
            if (isHDRunning) {
                hdFactory.getMediator().hdUp();
            } else {
                hdFactory.getMediator().hdDown();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occured {0}", e);
        }
    }

    private void initiateHDMonitorTask() {

        try {
            // Clearing firstTime makes later calls depend on hDRunning alone until the monitor
            // task sets it again.
            SDPODRequestHandler.firstTime = false;
            this.setHDRunning(false);
            logger.log(Level.INFO, "inside initiateHDMonitorTask");
            // Checking first keeps repeated failures from scheduling the job twice.
            if (!CMDBActivityManager.isJobScheduled(SDPOD_MONITOR_TASK_NAME)) {
                logger.log(Level.INFO, "inside initiateHDMonitorTask if job is not scheduled already");
                CMDBActivityManager.startJob(SDPOD_MONITOR_TASK_NAME, SDPOD_MONITOR_TASK_CLASS, SDPOD_MONITOR_TASK_INITIAL_DELAY, SDPOD_MONITOR_TASK_SCHEDULE_INTERVAL);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while initiating HDMonitorTask: ", e);
        }
    }

    @Override
    public HelpDeskResponse sendMultiPartRequest(HelpDeskRequest request) {
        HelpDeskResponse helpDeskResponse = null;
        Response resp = null;
        HttpConnection httpConnection = null;
        try {
        	String sdpOdUrl = (new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString());
			SDPODConnectionSettings sdpOdConnSettings = (SDPODConnectionSettings) this.hdFactory.getMediator().getHelpDeskConnectionSettings();
			String technkey = sdpOdConnSettings.getConnectionProps().get("ACCESS_TOKEN");
			httpConnection = new HttpConnection(sdpOdUrl);
		    httpConnection.setContext("default");
            String hostName =  sdpOdConnSettings.getHostNameFromURL(sdpOdUrl);
            if(hostName == null){
            	return helpDeskResponse;
            }
            String fqdnHostName = sdpOdConnSettings.getFqdnHostName(hostName) != null ? sdpOdConnSettings.getFqdnHostName(hostName) : hostName;
            // Unlike sendRequest, a proxy is used only when both the settings flag and the
            // mediator agree.
            if(sdpOdConnSettings.isProxyRequired() && hdFactory.getMediator().isProxyRequired(hostName, fqdnHostName)) {
            	Properties proxyProp = sdpOdConnSettings.getProxyProperties();
            	// The port property must be numeric or parseInt throws and the method returns
            	// null.
            	httpConnection.setProxyDetails(proxyProp.getProperty("host"), Integer.parseInt(proxyProp.getProperty("port")), proxyProp.getProperty("username"), proxyProp.getProperty("password"));
            }
            NVPair accept = new NVPair("Accept", "vnd.manageengine.com.v3+json");
			NVPair auth = new NVPair("Authorization", "Zoho-oauthtoken " + technkey);
			String apmVersion = sdpOdConnSettings.getApmVersion();
			NVPair[] headers;
			if (apmVersion != null && !apmVersion.isEmpty()) {
				headers = new NVPair[]{accept, auth, new NVPair("ME-APM-Version", apmVersion)};
			} else {
				headers = new NVPair[]{accept, auth};
			}
            MultipartNVPair file = new MultipartNVPair(HelpDeskConstants.SDPODCIJsonKeys.filename.toString(), new File(request.getInputData()));
            MultipartNVPair[] multipartBody = {file};
            resp = httpConnection.PostMultipart(null, null, multipartBody, headers);
            int respCode = resp.getStatusCode();
            // Decodes the body with the platform's default charset.
            String responseString = new String(resp.getData());
			helpDeskResponse = (HelpDeskResponse) responseAdapterConstructor.newInstance(request, respCode, responseString, request.getModule(), request.getOperation());
            logger.log(Level.INFO, "SDPOD: response Object: {0} \nrequest url: {1}", new String[]{helpDeskResponse + "", new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString()});
        } catch (Exception e) {
		e.printStackTrace();
		return helpDeskResponse;
        } finally {
            // Runs on every path once the connection exists, including the early return for a
            // missing host name.
            if(httpConnection != null) {
            	httpConnection.shutdown("default");
            }
        }
        return helpDeskResponse;
    }
}
