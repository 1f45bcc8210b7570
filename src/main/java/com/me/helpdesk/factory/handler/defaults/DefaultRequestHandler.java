/*
 * Sends help desk requests over HTTP through URLDatacollectorUtil, turns each reply into a
 * HelpDeskResponse built by reflection, and tracks whether the help desk is reachable. The
 * constructor resolves two adapter constructors: one for the configured RESPONSEADAPTER class
 * (default XmlDocumentAdapter) and one for the XML adapter itself. sendRequest reads protocol,
 * host, port and proxy from the mediator's connection settings and posts the form parameters. It
 * then uses the XML adapter for format "xml" and the configured adapter otherwise. The static
 * firstTime and hDRunning flags are shared by every instance. A failed call marks the help desk
 * down and schedules the monitor job, and later calls return the not-connected placeholder without
 * contacting the server until setHDRunning(true) is called.
 */
package com.me.helpdesk.factory.handler.defaults;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskHandlerException;
import com.me.helpdesk.factory.handler.interfaces.HelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.scheduler.CMDBActivityManager;
import com.me.helpdesk.util.FormatUtil;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.HelpDeskXmlUtil;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultRequestHandler extends AbstractHelpDeskHandler implements
		HelpDeskConstants, HelpDeskHandler, RequestHandler {

	protected static Logger logger = Logger.getLogger("CMDB");
	/**
	 * Static, so shared by all handlers: true until the first request finishes or the monitor task
	 * is started, and while true requests are sent even though hDRunning is still false.
	 */
	protected static boolean firstTime=true;
	/**
	 * Static reachability flag read by sendRequest to decide whether to contact the server at all.
	 */
	protected static boolean hDRunning=false;
	HelpDeskConnectionSettings hdConnectionSettings;
	protected String xmlResponseAdapter = "com.me.helpdesk.response.XmlDocumentAdapter";
	/**
	 * Replaced in the constructor only when the RESPONSEADAPTER preference is non-null and
	 * non-empty.
	 */
	private String responseAdapter = xmlResponseAdapter;
	/**
	 * Both adapter classes must expose a public constructor taking (HelpDeskRequest, String,
	 * Modules, String). If lookup fails, the field stays null and the failure only shows up later
	 * as an exception inside sendRequest's catch block.
	 */
	protected Constructor<?> responseAdapterConstructor = null;
	private Constructor<?> xmlResponseAdapterConstructor = null;
	
	
	public DefaultRequestHandler(HandlerConf thc, HelpDeskFactory hdFactory) throws HelpDeskHandlerException {
		super(thc,hdFactory);
		hdConnectionSettings = (HelpDeskConnectionSettings) conf.getAttribute("HD_CONNECTION_SETTINGS");
		// An empty preference is treated the same as a missing one, so the XML adapter stays the
		// default.
		if(conf.getPreferenceValue("RESPONSEADAPTER") != null && !conf.getPreferenceValue("RESPONSEADAPTER").equalsIgnoreCase("")){
			responseAdapter = conf.getPreferenceValue("RESPONSEADAPTER");
		}

		try {
			Class<?> c = Class.forName(responseAdapter);
			responseAdapterConstructor = c.getConstructor(HelpDeskRequest.class, String.class, Modules.class, String.class);
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception occured {0}",e );
		}
		
		// Resolved separately because a request with format "xml" always uses the XML adapter,
		// even when another adapter is configured.
		try {
			Class<?> c = Class.forName(xmlResponseAdapter);
			xmlResponseAdapterConstructor = c.getConstructor(HelpDeskRequest.class, String.class, Modules.class, String.class);
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception occured {0}",e );
		}
	}
	
	/**
	 * Returns the HDNotConnectedAdapter placeholder unless a 200 reply was turned into an adapter.
	 * The finally block updates the shared reachability flags from the final response's status
	 * code.
	 */
	@Override
	public HelpDeskResponse sendRequest(HelpDeskRequest request) {
		HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(),request.getOperation());
		
		// Help desk known to be down: make sure the monitor job is scheduled. The check below then
		// skips the request, because initiateHDMonitorTask has cleared both flags.
		if(hDRunning==false && firstTime==false){
			logger.log(Level.WARNING, "HD IS NOT RUNNING - initiating the HDMonitorTask ");
			initiateHDMonitorTask();
		}
		if(hDRunning == true || firstTime==true){
			URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
			logger.log(Level.FINE,"request Object {0}",FormatUtil.hideSensitiveDataForLog(String.valueOf(request)) );
			boolean isSocketTimeout = false;
			String method = null;
			String responseString = null;
			// Stays 404 if anything throws before the reply is parsed, for example a non-numeric
			// or null PORT_NO in Integer.parseInt.
			int respCode = 404;
			String inputData = request.getInputData();
			try {
				// Maps the HTTP method to the letter code URLDatacollectorUtil expects: PUT gives
				// "U", GET "G", DELETE "D", and any other method, including POST, gives "P".
				method = (request.getMethod()==Method.PUT) ?"U": (request.getMethod()==Method.GET) ?"G": (request.getMethod()==Method.DELETE)?"D":"P";
				// Connection settings come from the mediator at call time, not from the field of
				// the same name. A settings object that is not the HTTP subtype throws
				// ClassCastException, which is caught below.
				HttpHelpDeskConnectionSettings hdConnectionSettings =  (HttpHelpDeskConnectionSettings) HelpDeskConfParser
						.getHelpDesk().getHelpDeskFactory().getMediator()
						.getHelpDeskConnectionSettings();
				Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
				String protocol = hdconnectionProps.get("PROTOCOL");
				String hostName = hdconnectionProps.get("HOST_NAME");
				String portNo = hdconnectionProps.get("PORT_NO");
				Properties proxyprop = hdConnectionSettings.getProxyProperties();
				boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
				String urlPath = request.getUrlPath();
			
				// Any protocol string containing "https" enables SSL; a null protocol means plain
				// HTTP.
				boolean isSslEnabled = protocol != null && protocol.indexOf("https") != -1;

				Map<String, String> queryParams = new HashMap<String, String>();
				logger.log(Level.FINE,"request url  {0}",(getHelpDeskUrl() + request.getUrlPath()));
				queryParams.put("TECHNICIAN_KEY",request.getTechnKey());
				queryParams.put("format",request.getFormat());
				queryParams.put("OPERATION_NAME", request.getOperation());
				logger.log(Level.FINE,"request url  {0}, Input data: {1}",new String[] {(getHelpDeskUrl() + request.getUrlPath()),inputData });
				// INPUT_DATA is added only for validated, non-empty input. It is URL-encoded as
				// UTF-8, and urlUtil is told the payload is already encoded.
				if(HelpDeskUtil.stringValidate(inputData) && inputData != null && !inputData.isEmpty()){
					urlUtil.encodedPostPayload(true);
					queryParams.put("INPUT_DATA",URLEncoder.encode(inputData, "UTF-8"));
				}
				urlUtil.setFormSubmissionData(method, queryParams);
				String proxyDebug = null;
				// The proxy properties are cloned with "password" removed, so the proxy details
				// can be logged; proxyDebug stays null when no proxy is used.
				if (isProxyReqd) {
					Properties proxyPropClone = (Properties) proxyprop.clone();
					proxyPropClone.remove("password");
					proxyDebug = new StringBuilder("isProxyRequired : true ").append("proxyProp: " ).append(proxyPropClone).toString();
				}
				HashMap<String, Object> responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled, "", "", urlPath, isProxyReqd, proxyprop);
				respCode = Integer.parseInt((String) responseMap.get("responsecode"));
				responseString = (String) responseMap.get("htmlresponse");
				logger.log(Level.WARNING, "Checked for html response. responseString:"+FormatUtil.hideSensitiveDataForLog(responseString) );
				if(respCode == 200)
				{
					logger.log(Level.FINE, "O/P response String {0}\n",HelpDeskXmlUtil.formatXml(responseString));
					// The XML adapter is chosen for format "xml" regardless of the configured
					// adapter; any other format, including null, uses responseAdapterConstructor.
					if("xml".equalsIgnoreCase(request.getFormat())){
						logger.log(Level.FINE, "O/P response xml String {0}\n",HelpDeskXmlUtil.formatXml(responseString.toString()));
						resp = (HelpDeskResponse) xmlResponseAdapterConstructor.newInstance(request, responseString.toString(), request.getModule(), request.getOperation());
					}else{
						logger.log(Level.FINE, "O/P response Json String {0}\n",responseString.toString());
						resp = (HelpDeskResponse) responseAdapterConstructor.newInstance(request, responseString.toString(), request.getModule(), request.getOperation());
					}
					logger.log(Level.FINE, "response Object {0} \nrequest url: {1}", new Object [] {resp,(getHelpDeskUrl() + request.getUrlPath() )});
				}
				else if(respCode == 0){
					String errorCode = (String) responseMap.get("errorCode");
					if ("5301".equals(errorCode)) {
						logger.log(Level.WARNING, "Exception while connecting to HD: request url: "+
								(getHelpDeskUrl() + request.getUrlPath()) +"\nrequest Object:" +FormatUtil.hideSensitiveDataForLog(String.valueOf(request)) + " errorCode:" +errorCode+ " " +proxyDebug);
						//connection does not seem to be proper. hence trigger problem monitor.
						initiateHDMonitorTask();
					}
					else if ("5110".equals(errorCode)) {
						logger.log(Level.WARNING, "Exception while connecting to HD: request url: "+
								(getHelpDeskUrl() + request.getUrlPath() )+"\nrequest Object:" +FormatUtil.hideSensitiveDataForLog(String.valueOf(request)) + " errorCode:" +errorCode + " " +proxyDebug);
					}
				}
				else if (respCode == 613){
					logger.log(Level.WARNING, "SocketTimeoutException while connecting to HD: request url: {0} Failed to send request - respCode: {1}, Status text:{2},{3}",new String[] {
							(getHelpDeskUrl() + request.getUrlPath() ),
							respCode+"",  
							FormatUtil.hideSensitiveDataForLog((String) responseMap.get("htmlresponse")),
							proxyDebug});
					// This flag is the only thing that keeps the finally block from starting the
					// monitor after a failed request.
					isSocketTimeout = true;
				}
				else {
					logger.log(Level.WARNING, "request url: {0} Failed to send request - respCode: {1}, Status text:{2},{3}",new String[] {
							(getHelpDeskUrl() + request.getUrlPath() ),
							respCode+"",
							FormatUtil.hideSensitiveDataForLog((String) responseMap.get("htmlresponse")),
							proxyDebug});
				}
				logger.log(Level.FINE, "request url  {0}",(getHelpDeskUrl() + request.getUrlPath() +" "+"\nresponse code: "+respCode));
			} 
			catch (Exception e) {
				logger.log(Level.WARNING,"DefaultRequestHandler - Error Connecting to " + getHelpDeskUrl()+ ", Response : "+ FormatUtil.hideSensitiveDataForLog(responseString)  + ". Exception: " + e.getMessage());
				e.printStackTrace();
			} finally{
				// A status code of 404 counts as failure. The monitor is started unless the 613
				// branch ran, since isSocketTimeout is true only there.
				if(resp.getStatusCode() == 404) {
					logger.log(Level.INFO, "response: "+resp.getStatusCode());
					if(respCode == 403 || !isSocketTimeout){			
						initiateHDMonitorTask();
					} 
				} else{
					// Only the first success goes through setHDRunning, which notifies the
					// mediator with hdUp. Later successes just set the flag without notifying
					// again.
					if(firstTime==true){
						firstTime=false;
						setHDRunning(true);
						}
					else{
						hDRunning=true;
						}
				}
			}
		}
		return resp;
	}

	
	protected String getHelpDeskUrl() {
		Map<String, String> hdconnectionProps = hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps();
		return new StringBuilder(hdconnectionProps.get("PROTOCOL")).append("://").append(hdconnectionProps.get("HOST_NAME")).append(":").append(hdconnectionProps.get("PORT_NO")).toString();
	}

	/**
	 * Sets the shared flag before notifying the mediator, so the flag changes even if hdUp or
	 * hdDown throws; such exceptions are logged at FINE only.
	 */
	@Override
	public void setHDRunning(boolean isHDRunning) {
		try {
			hDRunning = isHDRunning;
			if(isHDRunning){
				hdFactory.getMediator().hdUp();
			}else{
				hdFactory.getMediator().hdDown();
			}
		} catch (Exception e) {
			logger.log(Level.FINE,"Exception occured {0}",e);
		}
	}
	
	/**
	 * Clears firstTime and marks the help desk down, which notifies the mediator with hdDown. It
	 * then schedules the monitor job unless a job with that name is already scheduled, so repeated
	 * failures do not start duplicate jobs.
	 */
	protected void initiateHDMonitorTask() {
		try {
			firstTime=false;
			setHDRunning(false);
			logger.log(Level.INFO,"inside initiateHDMonitorTask");
			if(!CMDBActivityManager.isJobScheduled(HD_MONITOR_TASK_NAME)){
					logger.log(Level.INFO,"inside initiateHDMonitorTask if job is not scheduled already");
					CMDBActivityManager
					.startJob(HD_MONITOR_TASK_NAME,
							HD_MONITOR_TASK_CLASS, HD_MONITOR_TASK_INITIAL_DELAY, HD_MONITOR_TASK_SCHEDULE_INTERVAL);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Exception occured while initiating HDMonitorTask: ", e);
		}
	}


	/**
	 * Multipart requests are not handled here; callers always receive null.
	 */
	@Override
	public HelpDeskResponse sendMultiPartRequest(HelpDeskRequest request) {
		return null;
	}
}
