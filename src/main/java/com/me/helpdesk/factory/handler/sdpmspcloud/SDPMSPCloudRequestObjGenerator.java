/*
 * Reuses the SDPOD request generator and replaces three of its request builders, for admin
 * operations, tickets and CI composites. Each override wraps the given object in an MSP cloud
 * adapter together with the REST API key from getRestAPIKey. Any builder not overridden here, such
 * as the one for relationships, still comes from the parent.
 */
package com.me.helpdesk.factory.handler.sdpmspcloud;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.handler.sdpod.SDPODRequestObjGenerator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.request.sdpmspcloud.SDPMSPCloudAdminOperationReqAdapter;
import com.me.helpdesk.request.sdpmspcloud.SDPMSPCloudCIAdapter;
import com.me.helpdesk.request.sdpmspcloud.SDPMSPCloudTicketRequestAdapter;

public class SDPMSPCloudRequestObjGenerator extends SDPODRequestObjGenerator {

	public SDPMSPCloudRequestObjGenerator(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	@Override
	public HelpDeskRequest getHDRequest(AdminOperationObject adminOpObject) {
		// The key is fetched on each call rather than held in this class, so every request gets
		// the value getRestAPIKey returns at that moment.
		return new SDPMSPCloudAdminOperationReqAdapter(adminOpObject, getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(Ticket ticket) {
		return new SDPMSPCloudTicketRequestAdapter(ticket, getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(ConfigurationItemComposite ciComposite) {
		return new SDPMSPCloudCIAdapter(ciComposite, getRestAPIKey());
	}
}
