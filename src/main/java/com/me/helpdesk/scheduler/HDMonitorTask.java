/*
 * Polls a help desk over HTTP and, once it answers, marks the request handler as running and stops
 * this task's own scheduled job. run fetches the configured help desk, builds a request for the
 * priority admin operation, and hands it to isHDRunning. isHDRunning reads protocol, host and port
 * from the connection settings, sends the technician key, format, operation name and optional
 * input data as form data, and treats response code 200 as up. Both methods write "apiVersion" and
 * "taskName" into the mediator's additional map and store it back. Any failure is logged and
 * leaves the job running.
 */
package com.me.helpdesk.scheduler;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.util.HelpDeskUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HDMonitorTask extends CMDBTimerTask implements HelpDeskConstants{
    
    protected static Logger logger = Logger.getLogger("CMDB");
    protected static String apiVersion = "v1";

    public HDMonitorTask(String jobName) {
        super(jobName);
    }

    @Override
    public void run() {

        // Getting Helpdesk object
        HelpDesk hd = null;
        try {
            // If the help desk cannot be loaded, hd stays null and this run does nothing.
            hd = HelpDeskConfParser.getHelpDesk();
        } catch (HelpDeskException e1) {
            logger.log(Level.FINE, "Exception occured {0}", e1);
        }
        if (hd != null) {
            final AdminOperationObject adminOperationObject = new AdminOperationObject(HelpDeskConstants.AdminOperation.priority);
            try {
                // Builds the probe request for the priority admin operation through the factory's
                // request generator.
                HelpDeskRequest request = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getReqObjGenerator().getHDRequest(adminOperationObject);
                boolean hdRunning = isHDRunning(request);
                // The mediator's map must be a ConcurrentHashMap for this cast to succeed.
                Map<String, String> additionalMap = (ConcurrentHashMap) HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap();
                if (hdRunning) {
                    // The flag is set before stopJob, so it stays set even if stopping the job
                    // throws.
                    HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getRequestHandler().setHDRunning(true);
                    try {
                        additionalMap.put("apiVersion", "v1");
                        logger.log(Level.INFO, "getJobName(): {0}", getJobName());
                        // The job is stopped under this task's own name, so later runs do not
                        // probe again; a failure is only logged at FINE.
                        CMDBActivityManager.stopJob(getJobName());
                    } catch (Exception exc) {
                        logger.log(Level.FINE, "Exception occured {0}", exc);
                    }
                }
                // taskName is written whether or not the probe succeeded, then the map is handed
                // back to the mediator.
                additionalMap.put("taskName", getJobName());
                HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().setAdditionalMap(additionalMap);
            } catch (HelpDeskException e) {
                logger.log(Level.FINE, "Exception occured {0}", e);
            }
        }
    }

    /**
     * Returns true only when the server answers with code 200; every exception is caught and
     * yields false.
     */
    public boolean isHDRunning(HelpDeskRequest request) {
        boolean toReturn = false;
        logger.log(Level.FINE, "request Object {0}", request);
        String method = null;
        int respCode = 404;
        String inputData = request.getInputData();
        try {
            logger.log(Level.FINE, "request url  {0}", new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString());
            //checking web url
            URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(true);
            HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getHelpDeskConnectionSettings();

            Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
            String protocol = hdconnectionProps.get("PROTOCOL");
            String hostName = hdconnectionProps.get("HOST_NAME");
            String portNo = hdconnectionProps.get("PORT_NO");
            method = "G";
            Properties proxyprop = hdConnectionSettings.getProxyProperties();
            boolean isProxyReqd = hdConnectionSettings.isProxyRequired();
            String urlPath = request.getUrlPath();
            // SSL is used when the protocol contains "https" anywhere: "https" gives true, while
            // "http" and a missing protocol give false.
            boolean isSslEnabled = protocol != null && protocol.indexOf("https") != -1;

            Map<String, String> queryParams = new HashMap<String, String>();
            queryParams.put("TECHNICIAN_KEY", request.getTechnKey());
            queryParams.put("format", request.getFormat());
            queryParams.put("OPERATION_NAME", request.getOperation());


            logger.log(Level.FINE, "request url  {0}, Input data: {1}", new String[]{new StringBuilder(getHelpDeskUrl()).append(request.getUrlPath()).toString(), inputData});

            // INPUT_DATA is sent only when HelpDeskUtil.stringValidate accepts the value and it is
            // non-null and non-empty.
            if (HelpDeskUtil.stringValidate(inputData) && inputData != null && !inputData.isEmpty()) {
                queryParams.put("INPUT_DATA", inputData);
            }
            urlUtil.setFormSubmissionData(method, queryParams);
            // A null or non-numeric PORT_NO makes parseInt throw, which the catch below turns into
            // false.
            HashMap<String, Object> responseMap = urlUtil.getData(hostName, Integer.parseInt(portNo), isSslEnabled, "", "", urlPath, isProxyReqd, proxyprop);

            // The response code must be a numeric string: "200" gives true and "401" gives false.
            // A missing code makes parseInt throw, which also yields false.
            respCode = Integer.parseInt((String) responseMap.get("responsecode"));
            toReturn = respCode == 200 ? true : false;
            Map<String, String> additionalMap = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap();
            if (toReturn) {
                additionalMap.put("apiVersion", "v1");
            }
            additionalMap.put("taskName", jobName);
            HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().setAdditionalMap(additionalMap);
        } catch (Exception e) {
            // This also catches a ClassCastException when the settings are not
            // HttpHelpDeskConnectionSettings.
            logger.log(Level.WARNING, "Exception occured {0}", e);
        }
        return toReturn;
    }

    /**
     * Builds "<protocol>://<host>:<port>" for log messages only. On a HelpDeskException it returns
     * null, and the first log statement in isHDRunning then throws inside its try, so the probe
     * returns false.
     */
    private String getHelpDeskUrl() {
        String toReturn = null;
        try {
            HelpDeskConnectionSettings hdConnectionSettings = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getHelpDeskConnectionSettings();

            Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();

            toReturn = new StringBuilder(hdconnectionProps.get("PROTOCOL")).append("://").append(hdconnectionProps.get("HOST_NAME")).append(":").append(hdconnectionProps.get("PORT_NO")).toString();
        } catch (HelpDeskException e) {
            logger.log(Level.FINE, "Exception occured {0}", e);
        }
        return toReturn;
    }
}
