/*
 * Builds help desk request objects. Each getHDRequest overload wraps one kind of domain object in
 * its matching adapter, together with the REST API key. The kinds are tickets, ticket notes,
 * configuration items, types, relationships, type attributes and admin operations. The
 * configuration item type handler uses these overloads to turn type objects and attribute
 * composites into requests that its request handler sends.
 */
package com.me.helpdesk.factory.handler.sdpod;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.RequestObjGenerator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.request.sdpod.SDPODAdminOperationReqAdapter;
import com.me.helpdesk.request.sdpod.SDPODCIAdapter;
import com.me.helpdesk.request.sdpod.SDPODCIRelationshipReqAdapter;
import com.me.helpdesk.request.sdpod.SDPODCITypeAdapter;
import com.me.helpdesk.request.sdpod.SDPODCITypeAttributeAdapter;
import com.me.helpdesk.request.sdpod.SDPODTicketNotesReqAdapter;
import com.me.helpdesk.request.sdpod.SDPODTicketRequestAdapter;

public class SDPODRequestObjGenerator extends AbstractHelpDeskHandler implements RequestObjGenerator, HelpDeskConstants
{

	String technkey = null;
	public SDPODRequestObjGenerator(HandlerConf handlerConf,
			HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	/**
	 * Each overload creates a new adapter on every call; nothing is cached between requests.
	 */
	@Override
	public HelpDeskRequest getHDRequest(Ticket ticket) 
	{
		return (new SDPODTicketRequestAdapter(ticket,getRestAPIKey()));
	}

	@Override
	public HelpDeskRequest getHDRequest(TicketNotes ticketNotes) {
		return new SDPODTicketNotesReqAdapter(ticketNotes,getRestAPIKey());
	}


	@Override
	public HelpDeskRequest getHDRequest(ConfigurationItemComposite ciComposite) {
		return new SDPODCIAdapter(ciComposite,getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(ConfigurationItemType ciType) 
	{
		return new SDPODCITypeAdapter(ciType,getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(CIRelationShip ciRelationShip) {
		return new SDPODCIRelationshipReqAdapter(ciRelationShip,getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(CITypeAttributeComposite attrComposite) {
		return new SDPODCITypeAttributeAdapter(attrComposite,getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(AdminOperationObject adminOpObject) {
		return new SDPODAdminOperationReqAdapter(adminOpObject,getRestAPIKey());
	}
	
	/**
	 * Reads REST_API_KEY from the mediator's connection properties on every call rather than
	 * storing it, so each adapter gets the value present when it is built.
	 */
	protected String getRestAPIKey()
	{
		return hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps().get("REST_API_KEY");
	}

}
