package com.me.helpdesk.scheduler;

import com.me.helpdesk.constants.HelpDeskConstants;

/**
 * Probe for the SDPV3 help desk, which SDPV3RequestHandler starts when the help desk goes down:
 * as SDPMSPMonitorTask (the handlers send the key the same way), on the priority look-up.
 */
public class SDPV3MonitorTask extends SDPMSPMonitorTask {

	public SDPV3MonitorTask(String jobName) {
		super(jobName);
	}

	@Override
	protected HelpDeskConstants.AdminOperation getProbeOperation() {
		return HelpDeskConstants.AdminOperation.priority;
	}
}
