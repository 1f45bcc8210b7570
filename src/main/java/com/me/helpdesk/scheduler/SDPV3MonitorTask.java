package com.me.helpdesk.scheduler;

import com.manageengine.eum.util.URLDatacollectorUtil;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Probe for the SDPV3 help desk, which SDPV3RequestHandler starts when the help desk goes down: a
 * 200 on the priority look-up, sent as the handler sends it (Authtoken header, input_data), marks
 * the help desk as running and stops the job registered as "SDPV3MonitorTask".
 */
public class SDPV3MonitorTask extends CMDBTimerTask implements HelpDeskConstants {

	private static Logger logger = Logger.getLogger("CMDB");

	public SDPV3MonitorTask(String jobName) {
		super(jobName);
	}

	@Override
	public void run() {
		try {
			HelpDesk hd = HelpDeskConfParser.getHelpDesk();
			HelpDeskRequest request = hd.getHelpDeskFactory().getReqObjGenerator().getHDRequest(new AdminOperationObject(HelpDeskConstants.AdminOperation.priority));
			if (isHDRunning(request)) {
				hd.getHelpDeskFactory().getRequestHandler().setHDRunning(true);
				CMDBActivityManager.stopJob(SDPV3_MONITOR_TASK_NAME);
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Exception occured ", e);
		}
	}

	/**
	 * Returns true only for HTTP 200.
	 */
	private boolean isHDRunning(HelpDeskRequest request) throws Exception {
		HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getHelpDeskConnectionSettings();
		Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
		String protocol = hdconnectionProps.get("PROTOCOL");
		URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authtoken", request.getTechnKey());
		if ("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
			headers.put("apiclient", "me_apm");
		}
		Map<String, String> queryParams = new HashMap<String, String>();
		if (request.getInputData() != null) {
			urlUtil.encodedPostPayload(true);
			queryParams.put("input_data", URLEncoder.encode(request.getInputData(), "UTF-8"));
		}
		urlUtil.setHeaders(headers);
		urlUtil.setFormSubmissionData("G", queryParams);
		HashMap<String, Object> responseMap = urlUtil.getData(hdconnectionProps.get("HOST_NAME"), Integer.parseInt(hdconnectionProps.get("PORT_NO")), protocol != null && protocol.indexOf("https") != -1, "", "", request.getUrlPath(), hdConnectionSettings.isProxyRequired(), hdConnectionSettings.getProxyProperties());
		logger.log(Level.INFO, "SDPV3MonitorTask: request url: {0} - respCode: {1}", new Object[] { request.getUrlPath(), responseMap.get("responsecode") });
		return "200".equals(responseMap.get("responsecode"));
	}
}
