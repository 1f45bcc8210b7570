/*
 * Probes whether the help desk is back up. Each run builds the probe look-up through the help
 * desk's request generator and sends it itself with URLDatacollectorUtil, without going through
 * the request handler. On HTTP 200 it marks the request handler as running and cancels its own
 * schedule. Any other answer or any failure leaves the job scheduled, so it tries again after the
 * next interval.
 */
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
 * Probe for the MSP desk, which MspDeskRequestHandler starts when the help desk goes down: a 200
 * on the v3 priorities look-up, sent as the handler sends it (authtoken header, apiclient when
 * isSdpIntegVer147AndAbove, input_data), marks the help desk as running and stops the job.
 */
public class SDPMSPMonitorTask extends CMDBTimerTask implements HelpDeskConstants {

	private static Logger logger = Logger.getLogger("CMDB");

	public SDPMSPMonitorTask(String jobName) {
		super(jobName);
	}

	@Override
	public void run() {
		try {
			HelpDesk hd = HelpDeskConfParser.getHelpDesk();
			// getProbeOperation is the only step a subclass changes; the request path, key and
			// input data all come from the generated request.
			HelpDeskRequest request = hd.getHelpDeskFactory().getReqObjGenerator().getHDRequest(new AdminOperationObject(getProbeOperation()));
			if (isHDRunning(request)) {
				// The help desk is marked running before the job is stopped, so requests sent
				// after this run finds it up go out again.
				hd.getHelpDeskFactory().getRequestHandler().setHDRunning(true);
				// Cancelling does not interrupt this run, so the method returns normally after
				// stopping its own job.
				CMDBActivityManager.stopJob(getJobName());
			}
		} catch (Exception e) {
			// Failures such as a missing help desk, a wrong settings type or an unreachable host
			// are logged only at FINE, and the job keeps its schedule.
			logger.log(Level.FINE, "Exception occured ", e);
		}
	}

	/**
	 * The admin look-up the probe sends.
	 */
	protected HelpDeskConstants.AdminOperation getProbeOperation() {
		return HelpDeskConstants.AdminOperation.priorities;
	}

	/**
	 * Returns true only for HTTP 200.
	 */
	private boolean isHDRunning(HelpDeskRequest request) throws Exception {
		// The connection settings must be HttpHelpDeskConnectionSettings; any other type throws
		// here, and run catches it.
		HttpHelpDeskConnectionSettings hdConnectionSettings = (HttpHelpDeskConnectionSettings) HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getHelpDeskConnectionSettings();
		Map<String, String> hdconnectionProps = hdConnectionSettings.getConnectionProps();
		String protocol = hdconnectionProps.get("PROTOCOL");
		// A new utility is built for each probe, so the headers and form data set on it below come
		// only from this request.
		URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(false);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("authtoken", request.getTechnKey());
		// apiclient is added only for a value that equals "true" ignoring case; a missing entry
		// gives null and the header is left out.
		if ("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegVer147AndAbove"))) {
			headers.put("apiclient", "me_apm");
		}
		Map<String, String> queryParams = new HashMap<String, String>();
		// Without input data, the query parameters stay empty and the payload is not marked as
		// encoded.
		if (request.getInputData() != null) {
			urlUtil.encodedPostPayload(true);
			queryParams.put("input_data", URLEncoder.encode(request.getInputData(), "UTF-8"));
		}
		urlUtil.setHeaders(headers);
		urlUtil.setFormSubmissionData("G", queryParams);
		// HTTPS is used when PROTOCOL contains "https" anywhere in it; a null PROTOCOL gives plain
		// HTTP. A missing or non-numeric PORT_NO throws here.
		HashMap<String, Object> responseMap = urlUtil.getData(hdconnectionProps.get("HOST_NAME"), Integer.parseInt(hdconnectionProps.get("PORT_NO")), protocol != null && protocol.indexOf("https") != -1, "", "", request.getUrlPath(), hdConnectionSettings.isProxyRequired(), hdConnectionSettings.getProxyProperties());
		logger.log(Level.INFO, "{0}: request url: {1} - respCode: {2}", new Object[] { getJobName(), request.getUrlPath(), responseMap.get("responsecode") });
		// The response code is compared as the text "200", so any other code, or a missing one,
		// counts as down.
		return "200".equals(responseMap.get("responsecode"));
	}
}
