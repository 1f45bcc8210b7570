package com.me.helpdesk.factory.handler.mspdesk;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.handler.sdpmspcloud.SDPMSPCloudRequestObjGenerator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.request.mspdesk.MSPDeskAdminOperationReqAdapter;

/**
 * Keeps the MSP cloud generator's v3 ticket requests (/api/v3/requests) and swaps in the MSP
 * desk's own admin look-ups (v3, or v1 for account, techgroup and site).
 */
public class MspDeskRequestObjGenerator extends SDPMSPCloudRequestObjGenerator {

	public MspDeskRequestObjGenerator(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	@Override
	public HelpDeskRequest getHDRequest(AdminOperationObject adminOpObject) {
		return new MSPDeskAdminOperationReqAdapter(adminOpObject, getRestAPIKey());
	}
}
