/*
 * Sends help-desk API calls over HTTP, turns the replies into response objects and tracks whether
 * the help desk can be reached. The constructor picks a response adapter class, either the default
 * XML adapter or the RESPONSEADAPTER preference, and caches its four-argument constructor by
 * reflection. sendRequest builds the URL from the mediator's connection properties, picks admin or
 * non-admin headers and form data, and calls URLDatacollectorUtil.getData. It then maps the status
 * code to either an adapter-built response or an HDNotConnectedAdapter. Two static flags,
 * firstTime and hDRunning, are shared by all instances and gate each request. Failures call
 * initiateHDMonitorTask, which clears both flags and schedules a monitor job, and requests are
 * then refused until setHDRunning(true) is called.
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

public class MspDeskRequestHandler extends AbstractHelpDeskHandler implements HelpDeskConstants, HelpDeskHandler, RequestHandler{

    private static Logger logger = Logger.getLogger("CMDB");
    /**
     * Static, so shared by every instance. While true it lets a request through even though
     * hDRunning starts false. The first counted reply or the first call to initiateHDMonitorTask
     * clears it.
     */
    private static boolean firstTime = true;
    /**
     * Static reachability flag. sendRequest makes a network call only when this or firstTime is
     * true; otherwise it returns the not-connected response straight away.
     */
    private static boolean hDRunning = false;
    /**
     * Read from the conf attribute at construction. sendRequest reads fresh settings from the
     * mediator into a local variable of the same name instead.
     */
    HelpDeskConnectionSettings hdConnectionSettings;
    private String responseAdapter = "com.me.helpdesk.response.XmlDocumentAdapter";
    /**
     * Holds the adapter constructor taking (request, response text, module, operation). It stays
     * null if the class cannot be loaded or has no such constructor, and then the success branch
     * of sendRequest throws into its catch block.
     */
    private Constructor<?> responseAdapterConstructor = null;

    public MspDeskRequestHandler(HandlerConf conf, HelpDeskFactory factory) throws HelpDeskHandlerException {
        super(conf, factory);
        hdConnectionSettings = (HelpDeskConnectionSettings) this.conf.getAttribute("HD_CONNECTION_SETTINGS");

        // A missing or empty RESPONSEADAPTER preference keeps the default XML adapter.
        if(conf.getPreferenceValue("RESPONSEADAPTER")!=null && !conf.getPreferenceValue("RESPONSEADAPTER").equalsIgnoreCase("")){
            responseAdapter = conf.getPreferenceValue("RESPONSEADAPTER");
        }
        // A lookup failure is only logged, so construction still succeeds.
        try{
            Class c = Class.forName(responseAdapter);
            responseAdapterConstructor = c.getConstructor(new Class[]{HelpDeskRequest.class,String.class,HelpDeskConstants.Modules.class,String.class});
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception occured {0}", e);
        }
    }

    @Override
    public HelpDeskResponse sendRequest(HelpDeskRequest request) {

        // This default result is returned unchanged when the desk is flagged down, or when a
        // failure branch does not replace it, for example respCode 0 with an error code other than
        // 5301 or 5110.
        HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation());
        resp.setRequestBody(request.getInputData());

        if(hDRunning || firstTime){
            logger.log(Level.FINE, "request Object {0}", FormatUtil.hideSensitiveDataForLog(String.valueOf(request)));
            String requestURL = null;
            String responseString = null;
            // If an exception occurs before the real code is read, the finally block sees 404 with
            // a null body, so neither flag changes.
            int respCode = 404;
            try {
                URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
                // Maps the method to the one-letter code passed to setFormSubmissionData: PUT
                // gives U, GET gives G, DELETE gives D and anything else gives P.
                String method = (request.getMethod() == HelpDeskConstants.Method.PUT ? "U" : request.getMethod() == HelpDeskConstants.Method.GET ? "G" :
                    request.getMethod() == HelpDeskConstants.Method.DELETE ? "D":"P");

                // Fetched from the mediator on every call and cast to the HTTP settings type. A
                // different settings type throws ClassCastException, which the catch below logs.
                HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getHelpDeskConnectionSettings();
                Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
                String protocol = hdconnectionProps.get("PROTOCOL");
                String hostName = hdconnectionProps.get("HOST_NAME");
                String portNo = hdconnectionProps.get("PORT_NO");
                String urlStr = new StringBuilder(protocol).append("://").append(hostName).append(":").append(portNo).toString();
                String urlPath =  request.getUrlPath();

                 requestURL = new StringBuilder(urlStr).append(urlPath).toString();
                 resp.setEndpointUrl(requestURL);

                logger.log(Level.FINE, "request url  {0}",requestURL);
                Properties proxyprop = hdConnectionSettings.getProxyProperties();
                boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
                String proxyDebug = null;
                // The proxy debug text, with the password removed from a cloned copy, is built
                // only when a proxy is required; otherwise it stays null in the log lines.
                if(isProxyReqd){
                    Properties proxyPropClone = (Properties)proxyprop.clone();
                    proxyPropClone.remove("password");
                    proxyDebug = new StringBuilder("isProxyRequired : ").append(isProxyReqd).append("proxyProp: ").append(proxyPropClone).toString();
                }
                Map<String, String> queryParams = new HashMap<String, String>();
                String inputData = request.getInputData();
                // Any protocol containing "https" turns SSL on.
                boolean isSslEnabled = protocol != null ? protocol.indexOf("https") != -1 : false;
                HashMap<String, String> headers = new HashMap<String, String>();
                // Admin API paths send the key as TECHNICIAN_KEY plus a format parameter, and wrap
                // the input as URL-encoded "data" only if stringValidate accepts it. Other paths
                // send the key as authtoken and any non-null input as "input_data".
                if(request.getUrlPath().contains("/sdpapi/admin/")) {
                    headers.put("TECHNICIAN_KEY", request.getTechnKey());
                    queryParams.put("format", request.getFormat());
                    if( HelpDeskUtil.stringValidate( inputData )) {
                        urlUtil.encodedPostPayload(true);
                        queryParams.put("data", URLEncoder.encode(inputData, "UTF-8"));
                    }
                }
                else {
                    headers.put("authtoken", request.getTechnKey());
                    // The apiclient header is added only when the mediator's additional map holds
                    // "true", in any case, under isSdpIntegVer147AndAbove.
                    if("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegVer147AndAbove"))){
                            headers.put("apiclient","me_apm");
                    }
                    if(inputData != null ){
                        urlUtil.encodedPostPayload(true);
                        queryParams.put("input_data",URLEncoder.encode(inputData, "UTF-8"));
                    }
                }
                urlUtil.setHeaders(headers);
                urlUtil.setFormSubmissionData(method, queryParams);
                // Integer.parseInt on the port throws NumberFormatException for a missing or
                // non-numeric port, which the catch below logs.
                HashMap<String, Object> responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled, "", "", urlPath, isProxyReqd, proxyprop);
                respCode = Integer.parseInt((String)responseMap.get("responsecode"));
                responseString = (String)responseMap.get("htmlresponse");
                logger.log(Level.INFO, "request url: {0} - respCode: {1}, Status text:{2} , {3}", new String[]{urlPath, respCode+"", FormatUtil.hideSensitiveDataForLog(responseString), proxyDebug  });

                // Worked cases: 200 and 201 go to the else branch, and so do 403 and 500, because
                // 400 to 500 other than 404 fall outside this test. 404, 302, 0, 613 and 501 go
                // into the failure branch.
                if (respCode != 201 && respCode != 200 && ((respCode < 400 || respCode > 500) || respCode == 404)) {
                    // Code 0 means no HTTP status was read. Error code 5301 is handled as a
                    // connect failure and starts the monitor, 5110 as no HTTP response, and any
                    // other error code keeps the default response.
                    if(respCode==0){
                        String errorCode = (String)responseMap.get("errorCode");
                        if("5301".equals(errorCode)){
                            resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation(), respCode, "ConnectException");
                            logger.log(Level.WARNING, "ConnectException while connecting to HD: request url: {0}\nrequest Object:{1} errorCode:{2} {3}", new String[]{new StringBuilder(urlStr).append(urlPath).toString(), FormatUtil.hideSensitiveDataForLog(String.valueOf(request)), errorCode, proxyDebug});
                            initiateHDMonitorTask();
                        }else if("5110".equals(errorCode)){
                            resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation(), respCode, "NoHttpResponseException");
                            logger.log(Level.WARNING, "NoHttpResponseException while connecting to HD: request url: {0}\nrequest Object:{1} errorCode:{2} {3}", new String[]{new StringBuilder(urlStr).append(urlPath).toString(), FormatUtil.hideSensitiveDataForLog(String.valueOf(request)), errorCode, proxyDebug});
                        }
                    }else if(respCode == 613){
                        resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation(), respCode, "SocketTimeoutException");
                        logger.log(Level.WARNING, "SocketTimeoutException while connecting to HD: request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new String[]{new StringBuilder(urlStr).append(urlPath).toString(), respCode+"", FormatUtil.hideSensitiveDataForLog((String)responseMap.get("htmlresponse")), proxyDebug});
                    }
                    else{
                        logger.log(Level.WARNING, "request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new String[]{new StringBuilder(urlStr).append(urlPath).toString(), respCode+"", FormatUtil.hideSensitiveDataForLog((String)responseMap.get("htmlresponse")), proxyDebug });
                    }
                }
                else {
                    // Parsing the body as JSON first means a non-JSON or null body throws before
                    // the adapter is built, leaving resp as the not-connected default.
                    JSONObject sdpResponse = new JSONObject(responseString.toString());
                    resp = (HelpDeskResponse) responseAdapterConstructor.newInstance(request, responseString, request.getModule(), request.getOperation());
                    logger.log(Level.FINE, "response Object {0} \nrequest url{1}", new Object[]{FormatUtil.hideSensitiveDataForLog(String.valueOf(resp)), new StringBuilder(urlStr).append(urlPath).toString()});
                }

            } catch (Exception e) {
                // Every exception is logged and swallowed, so resp keeps whatever it held when the
                // exception was thrown.
                logger.log(Level.WARNING, new StringBuilder().append("Exception during the API execution ").append(getHelpDeskUrl()).append(request.getUrlPath()).append(", Response : ").append(FormatUtil.hideSensitiveDataForLog(responseString)).append(".").append(" Exception: ").append(e.getMessage()).toString());
                logger.log(Level.WARNING, "Detailed exception trace {0}", e);
                e.printStackTrace();
            }finally{
                    // Re-stamps the request body, raw body and URL onto whichever response object
                    // is returned, because resp may have been replaced by a fresh adapter or a
                    // not-connected object.
                    resp.setRequestBody(request.getInputData());
                    resp.setResponseBody(responseString);
                    resp.setEndpointUrl(requestURL);
                    String uri = request.getUrlPath();
                    // Takes the last path segment; for example "/requests/1234" gives "1234",
                    // which matches \d+, so isTicketId is true.
                    String ticketId = uri.substring( uri.lastIndexOf("/")+1, uri.length());
                    Pattern p = Pattern.compile("\\d+");
                    Matcher m = p.matcher(ticketId);
                    boolean isTicketId = m.matches();
                // For a 404 with a body, only the final else marks the desk down. ADD_NOTE
                // failures, edit, get or close calls on a numeric ticket answered with "Invalid
                // URL" or merged text, and admin GETs missing accountname are only logged.
                if (respCode == 404 && responseString != null) {
                    logger.log(Level.FINE, "message: {0}, request properties:{1} {2} ", new String[]{FormatUtil.hideSensitiveDataForLog(responseString), request.getModule().toString(), request.getOperation().toString()});
                    if(HelpDeskConstants.TicketNotesOperation.ADD_NOTE.toString().equals(request.getOperation())){
                        logger.log(Level.WARNING, "SDP MSP - Unable to add note");
                    }
                    else if((HelpDeskConstants.TicketOperation.EDIT_REQUEST.toString().equals(request.getOperation()) || HelpDeskConstants.TicketOperation.GET_REQUEST.toString().equals(request.getOperation()) || HelpDeskConstants.TicketOperation.CLOSE_REQUEST.toString().equals(request.getOperation())) && responseString != null && (responseString.indexOf("Invalid URL") != -1 || responseString.indexOf("has been Merged with Parent Request") != -1) && isTicketId) {
                        logger.log(Level.INFO, "SDP MSP: response Object: {0} \nrequest url: {1}", new String[]{FormatUtil.hideSensitiveDataForLog(String.valueOf(resp)), new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString()});
                        logger.log(Level.WARNING, "Operation - {0}, Invalid URL - ticket is deleted or does not exist ", new String[]{request.getOperation()});
                    }
                    else if("ADMIN_OPERATION".equals(request.getModule().toString()) && "GET".equalsIgnoreCase(request.getMethod().toString()) && responseString != null && (responseString.indexOf("Mandatory element 'accountname' not found") != -1)){
                        logger.log(Level.INFO, "SDP MSP: operation: {0} \nrequest url: {1}", new String[]{request.getOperation(),new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString()});
                    }else{
                        logger.log(Level.INFO, "SDP MSP: Before Initiating the HDMonitorTask - response Object: {0} \nrequest url: {1}", new String[]{FormatUtil.hideSensitiveDataForLog(String.valueOf(resp)), new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString()});
                        initiateHDMonitorTask();
                    }
                }
                else if(respCode == 403){
                    logger.log(Level.WARNING, "Response code 403 while connecting to HD: request url: {0}\nrequest Object:{1}", new String[]{new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString(), FormatUtil.hideSensitiveDataForLog(String.valueOf(request))});
                    initiateHDMonitorTask();
                }
                else if(respCode != 0 && respCode != 613 && responseString != null){
                    // The first success goes through setHDRunning so the mediator is told hdUp.
                    // Later successes set the flag directly without notifying it. No answer (no
                    // connection, a timeout or an exception before one) leaves the flags as they are.
                    if(firstTime){
                        firstTime = false;
                        setHDRunning(true);
                    }else{
                        hDRunning = true;
                    }
                }

            }
        }
        else{
            logger.log(Level.WARNING, "HD IS NOT RUNNING ,failed request Object {0}",FormatUtil.hideSensitiveDataForLog(String.valueOf(request)));
        }
        return resp;
    }

    /**
     * Builds the base URL in the same format as sendRequest, but from the factory's mediator. It
     * is used only in log messages.
     */
    private String getHelpDeskUrl() {
        Map<String, String> hdconnectionProps = hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps();
        return new StringBuilder(hdconnectionProps.get("PROTOCOL")).append("://").append(hdconnectionProps.get("HOST_NAME")).append(":").append(hdconnectionProps.get("PORT_NO")).toString();
    }

    @Override
    public void setHDRunning(boolean isHDRunning) {
        try{
            hDRunning = isHDRunning;
            if(isHDRunning){
                hdFactory.getMediator().hdUp();
            }else{
                hdFactory.getMediator().hdDown();
            }
        }catch(Exception e){
            logger.log(Level.FINE, "Exception occured {0}", e);
        }
    }

    @Override
    public HelpDeskResponse sendMultiPartRequest(HelpDeskRequest request) {
        // Multipart requests always return null.
        return null;
    }

    /**
     * Clears both flags and notifies the mediator through setHDRunning(false), so later
     * sendRequest calls skip the network. The job is started only if one with this name is not
     * already scheduled, so repeated failures do not add more jobs.
     */
    private void initiateHDMonitorTask() {
        try{
            firstTime = false;
            setHDRunning(false);

            if(!CMDBActivityManager.isJobScheduled(SDPMSP_MONITOR_TASK_NAME)){
                // The two long arguments evaluate to 5000 and 30000.
                CMDBActivityManager.startJob(SDPMSP_MONITOR_TASK_NAME,SDPMSP_MONITOR_TASK_CLASS, 5*1000L, 300*100L);
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception occured {0}", e);
        }
    }
}
