/*
 * Sends JSON-format helpdesk requests as HTTP form submissions and wraps each reply in a
 * HelpDeskResponse; requests whose format is XML go to the parent handler unchanged. sendRequest
 * reads protocol, host, port and proxy settings from the mediator's connection settings and builds
 * form fields and headers. It calls URLDatacollectorUtil.getData and, for accepted codes, builds
 * the response adapter through the inherited reflective constructor. It shares the inherited
 * hDRunning and firstTime flags with initiateHDMonitorTask: a 403, most 404s or an error code of
 * 5301 mark the helpdesk down and schedule the monitor job, while a reply without a connection
 * error marks it running.
 */
package com.me.helpdesk.factory.handler.sdpv3;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskHandlerException;
import com.me.helpdesk.factory.handler.defaults.DefaultRequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.scheduler.CMDBActivityManager;
import com.me.helpdesk.util.FormatUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SDPV3RequestHandler extends DefaultRequestHandler {

    /**
     * Static, so it is shared by every handler instance; it is set to true only after the retry
     * with the "metainfo" path succeeds, and it is not reset in this class, so later requests go
     * straight to the older path.
     */
    static boolean isOldMetainfoApi = false;

    public SDPV3RequestHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory) throws HelpDeskHandlerException {
        super(handlerConf, hdFactory);
    }

    @Override
    public HelpDeskResponse sendRequest(HelpDeskRequest request) {
        // Default result, returned as is when no call is made or the call fails; it is replaced
        // only when the reply code is accepted below.
        HelpDeskResponse resp = new HDNotConnectedAdapter(request.getModule(), request.getOperation());
        if ("xml".equalsIgnoreCase(request.getFormat())) {
            return super.sendRequest(request);
        }
        String requestUrl = new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString();
        if ((requestUrl != null) && (!requestUrl.isEmpty())) {
            resp.setEndpointUrl(requestUrl);
        }
        String inputData = request.getInputData();
        if ((inputData != null) && (!inputData.isEmpty())) {
            resp.setRequestBody(inputData);
        }
        // While the helpdesk is marked down after the first call, the monitor job is scheduled and
        // the HTTP call below is skipped unless the flags say running or first call.
        if ((!hDRunning) && (!firstTime)) {
            logger.log(Level.WARNING, "HD IS NOT RUNNING - initiating the HDMonitorTask ");
            initiateHDMonitorTask();
        }
        if ((hDRunning) || (firstTime)) {
            URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
            String method = null;
            boolean connectionError = false;
            String responseString = null;
            int respCode = 404;
            try {
                // Maps the request method to the one-letter code setFormSubmissionData takes: PUT
                // gives "U", GET "G", DELETE "D", and any other method, POST included, gives "P".
                method = request.getMethod() == HelpDeskConstants.Method.PUT ? "U": request.getMethod() == HelpDeskConstants.Method.GET ? "G": request.getMethod() == HelpDeskConstants.Method.DELETE ? "D": "P";

                HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings)HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getHelpDeskConnectionSettings();
                Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
                String protocol = hdconnectionProps.get("PROTOCOL");
                String hostName = hdconnectionProps.get("HOST_NAME");
                String portNo = hdconnectionProps.get("PORT_NO");
                // Built only for the FINE log below; the actual call takes host, port and SSL flag
                // separately.
                String urlStr = new StringBuilder(protocol).append("://").append(hostName).append(":").append(portNo).toString();
                logger.log(Level.FINE, "request uri  {0}{1}", new Object[]{
                    urlStr, request.getUrlPath()
                });

                Properties proxyprop = hdConnectionSettings.getProxyProperties();
                boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
                String urlPath = request.getUrlPath();
                // SSL is chosen by substring, so "https" or "HTTPS_X" would not both match: only a
                // lowercase "https" anywhere in the protocol turns it on.
                boolean isSslEnabled = (protocol != null) && (protocol.indexOf("https") != -1);
                Map<String, String> queryParams = new HashMap<String, String>();

                if ((inputData != null) && (!inputData.isEmpty())) {
                    urlUtil.encodedPostPayload(true);
                    // The payload goes as a URL-encoded (UTF-8) "input_data" form field.
                    queryParams.put("input_data", URLEncoder.encode(inputData, "UTF-8"));
                }

                // The "datafrom" field and the Prob-Name and Referer headers further down are
                // added under the same rule: the mediator's isSdpIntegV3CMDB value is "true" (any
                // case) and the path names the rule or relationship servlet.
                if (("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegV3CMDB")))
                        && (((urlPath.contains("IntegrationRuleServlet")) || (urlPath.contains("IntegrationRelationshipServlet"))))) {
                    queryParams.put("datafrom", "AppManager");
                }

                urlUtil.setFormSubmissionData(method, queryParams);

                HashMap<String, String> headers = new HashMap<String, String>();
                // The technician key is sent as the Authtoken header on every request; "apiclient"
                // is added only when isSdpIntegVer147AndAbove is "true".
                headers.put("Authtoken", request.getTechnKey());
                if ("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
                	headers.put("apiclient", "me_apm");
                }
                if (("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegV3CMDB")))
                        && (((urlPath.contains("IntegrationRuleServlet")) || (urlPath.contains("IntegrationRelationshipServlet"))))) {
                    String probName = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("Prob-Name");
                    String referer = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("Referer");

                    headers.put("Prob-Name", probName);
                    headers.put("Referer", referer);
                    logger.log(Level.INFO, "SDP version with V3 CMDB. Adding the Headers Prob-Name : " + probName + ", Referer : " + referer);
                }
                urlUtil.setHeaders(headers);

                String proxyDebug = null;

                if (isProxyReqd) {
                    // The clone keeps the password out of the debug text, while the unmodified
                    // proxyprop is what getData receives.
                    Properties proxyPropClone = (Properties) proxyprop.clone();
                    proxyPropClone.remove("password");
                    proxyDebug = new StringBuilder().append("isProxyRequired : ").append(isProxyReqd).append("proxyProp: ").append(proxyPropClone).toString();
                }
                // Once the older path is known to work, "_metainfo" is rewritten before the first
                // attempt, so no failing request is sent first.
                if (isOldMetainfoApi && urlPath.contains("_metainfo")) {
                    urlPath = urlPath.replace("_metainfo", "metainfo");
                }
                // Integer.parseInt throws on a null or non-numeric port, which lands in the catch
                // below and marks a connection error.
                HashMap<String, Object> responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled, "", "", urlPath, isProxyReqd, proxyprop);
                respCode = Integer.parseInt((String)responseMap.get("responsecode"));
                responseString = (String)responseMap.get("htmlresponse");

                // Retry with the older metainfo path when the "_metainfo" path is rejected
                if ((respCode != 200) && (urlPath.contains("_metainfo")) && (responseString.contains("Invalid URL")) && (responseString.contains("4007"))) {
                    urlPath = urlPath.replace("_metainfo", "metainfo");
                    responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled, "", "", urlPath, isProxyReqd, proxyprop);
                    respCode = Integer.parseInt((String)responseMap.get("responsecode"));
                    responseString = (String)responseMap.get("htmlresponse");
                    logger.log(Level.INFO, "Second try for metainfo API | request url: {0} - respCode: {1}, Status text:{2} , {3}", new Object[]{
                        urlPath, respCode + "",
                        FormatUtil.hideSensitiveDataForLog(responseString), proxyDebug
                    });
                    // Only a 200 on the retry sets the static flag; a failed retry leaves it false
                    // so the next call tries "_metainfo" again.
                    if (respCode == 200) {
                        isOldMetainfoApi = true;
                        logger.log(Level.INFO, "SDPV3: response Object: {0} \nrequest url: {1}", new Object[]{
                            FormatUtil.hideSensitiveDataForLog(String.valueOf(resp)), requestUrl
                        });
                    }

                }
                logger.log(Level.INFO, "request url: {0} - respCode: {1}, Status text:{2} , {3}", new Object[]{
                    urlPath, respCode + "",
                    FormatUtil.hideSensitiveDataForLog(responseString), proxyDebug
                });
                // Accepted replies are 200 and 201, plus any code from 400 to 500 inclusive for
                // the TICKET and CI modules, so their error bodies still reach the response
                // adapter.
                if ((respCode == 201) || (respCode == 200) || ((((HelpDeskConstants.Modules.TICKET.equals(request.getModule())) || (HelpDeskConstants.Modules.CI.equals(request.getModule())))) && (respCode >= 400) && (respCode <= 500))) {
                    // Parses only to check the body is JSON; a JSONException falls into the catch,
                    // leaving resp as the not-connected adapter and marking a connection error.
                    new JSONObject(responseString.toString());
                    resp = (HelpDeskResponse)this.responseAdapterConstructor.newInstance(new Object[]{
                        request, responseString.toString(), request.getModule(), request.getOperation()
                    });
                    logger.log(Level.INFO, "SDPV3: response Object: {0} \nrequest url: {1}", new Object[]{
                        FormatUtil.hideSensitiveDataForLog(String.valueOf(resp)), requestUrl
                    });
                } else if (respCode == 0) {
                    connectionError = true;
                    String errorCode = (String)responseMap.get("errorCode");
                    if ("5301".equals(errorCode)) {
                        logger.log(Level.WARNING, "Exception while connecting to HD: request url: " + requestUrl + "\nrequest Object:" + FormatUtil.hideSensitiveDataForLog(String.valueOf(request)) + " errorCode:" + errorCode + " " + proxyDebug);
                        initiateHDMonitorTask();
                    } else if ("5110".equals(errorCode)) {
                        logger.log(Level.WARNING, "Exception while connecting to HD: request url: " + requestUrl + "\nrequest Object:" + FormatUtil.hideSensitiveDataForLog(String.valueOf(request)) + " errorCode:" + errorCode + " " + proxyDebug);
                    }
                } else if (respCode == 613) {
                    connectionError = true;
                    logger.log(Level.WARNING, "SocketTimeoutException while connecting to HD: request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new Object[]{
                        requestUrl, respCode + "",
                        FormatUtil.hideSensitiveDataForLog((String)responseMap.get("htmlresponse")), proxyDebug
                    });
                } else {
                    logger.log(Level.WARNING, "request url: {0} Failed to send request - respCode: {1}, Status text:{2} ,{3}", new Object[]{
                        requestUrl, respCode + "",
                        FormatUtil.hideSensitiveDataForLog((String)responseMap.get("htmlresponse")), proxyDebug
                    });
                }
            } catch (Exception exp) {
                connectionError = true;
                logger.log(Level.WARNING, "SDPV3RequestHandler - Error Connecting to " + getHelpDeskUrl() + ", Response : " + FormatUtil.hideSensitiveDataForLog(responseString) + ". Exception: " + exp.getMessage());
                exp.printStackTrace();
            } finally {
                String uri = request.getUrlPath();
                // Takes the last path segment: "/api/v3/requests/1234" gives "1234", which matches
                // \d+, so isTicketId is true; "/api/v3/requests" gives "requests" and false.
                String ticketId = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(ticketId);
                boolean isTicketId = m.matches();
                // respCode starts at 404, so an exception before any reply would look like a 404;
                // the null check on responseString keeps that case out of this branch.
                if ((respCode == 404) && (responseString != null)) {

                    if (HelpDeskConstants.TicketNotesOperation.ADD_NOTE.toString().equals(request.getOperation())) {
                        logger.log(Level.WARNING, "SDPV3 - Unable to add note");
                    } else if (HelpDeskConstants.AdminOperation.logged_in_tech.toString().equals(request.getOperation())) {
                        logger.log(Level.WARNING, "SDPV3 - Unable to obtain the logged in technician details - API not supported");
                    } else if (((HelpDeskConstants.TicketOperation.EDIT_REQUEST.toString().equals(request.getOperation())) || (HelpDeskConstants.TicketOperation.GET_REQUEST.toString().equals(request.getOperation())) || (HelpDeskConstants.TicketOperation.CLOSE_REQUEST.toString().equals(request.getOperation())))
                            && ((responseString.indexOf("Invalid URL") != -1) || (responseString.indexOf("has been Merged with Parent Request") != -1)) && (isTicketId)) {
                        logger.log(Level.INFO, "SDPV3: response Object: {0} \nrequest url: {1}", new Object[]{
                            FormatUtil.hideSensitiveDataForLog(String.valueOf(resp)), requestUrl
                        });
                        logger.log(Level.WARNING, "Operation - {0}, Invalid URL - ticket is deleted or does not exist ", new Object[]{
                            request.getOperation()
                        });
                    } else {
                        logger.log(Level.WARNING, "SDPv3 Exception while connecting to HD: request url: " + requestUrl + "\nrequest Object:" + FormatUtil.hideSensitiveDataForLog(String.valueOf(request)));
                        initiateHDMonitorTask();
                    }

                } else if (respCode == 403) {
                    logger.log(Level.WARNING, "Response code 403 while connecting to HD: request url: " + requestUrl + "\nrequest Object:" + FormatUtil.hideSensitiveDataForLog(String.valueOf(request)));
                    initiateHDMonitorTask();
                } else if (firstTime && !connectionError) {
                    // No answer (no connection, a timeout or an exception) leaves the flags as
                    // they are.
                    firstTime = false;
                    setHDRunning(true);
                } else if (!connectionError) {
                    hDRunning = true;
                }
            }

            // Whichever object resp is now, adapter or not-connected, gets the raw reply body.
            if ((responseString != null) && (!responseString.isEmpty())) {
                resp.setResponseBody(responseString);
            }
        }
        // Set again because resp may have been replaced by the adapter built above, which did not
        // yet carry the request body or URL.
        if ((inputData != null) && (!inputData.isEmpty())) {
            resp.setRequestBody(inputData);
        }
        if ((requestUrl != null) && (!requestUrl.isEmpty())) {
            resp.setEndpointUrl(requestUrl);
        }
        return resp;
    }

    @Override
    protected void initiateHDMonitorTask() {
        try {
            firstTime = false;
            setHDRunning(false);
            logger.log(Level.INFO, "inside initiateHDMonitorTask for SDPv3");
            if (!CMDBActivityManager.isJobScheduled(SDPV3_MONITOR_TASK_NAME)) {
                logger.log(Level.INFO, "inside initiateHDMonitorTask for SDPv3 if job is not scheduled already");
                CMDBActivityManager.startJob(SDPV3_MONITOR_TASK_NAME, SDPV3_MONITOR_TASK_CLASS, SDPV3_MONITOR_TASK_INITIAL_DELAY,
                        SDPV3_MONITOR_TASK_SCHEDULE_INTERVAL);
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception occured while initiating SDPV3MonitorTask: ", exp);
        }
    }
}
