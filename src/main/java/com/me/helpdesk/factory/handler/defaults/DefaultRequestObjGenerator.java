package com.me.helpdesk.factory.handler.defaults;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.interfaces.RequestObjGenerator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.request.CICompositeHDReqAdapter;
import com.me.helpdesk.request.CIRelationShipReqAdapter;
import com.me.helpdesk.request.HelpDeskRequest;

/**
 * Builds the XML requests of the help desk's CMDB API, with the REST API key as technician key.
 * Tickets, notes, admin look-ups, CI types and CI type attributes have no XML request in this
 * library: those overloads return null, and SDPV3RequestObjectGenerator overrides the first three.
 */
public class DefaultRequestObjGenerator extends AbstractHelpDeskHandler implements RequestObjGenerator, HelpDeskConstants {

	public DefaultRequestObjGenerator(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	@Override
	public HelpDeskRequest getHDRequest(Ticket ticket) {
		return null;
	}

	@Override
	public HelpDeskRequest getHDRequest(TicketNotes ticketNotes) {
		return null;
	}

	@Override
	public HelpDeskRequest getHDRequest(ConfigurationItemComposite ciComposite) {
		return new CICompositeHDReqAdapter(ciComposite, getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(ConfigurationItemType ciType) {
		return null;
	}

	@Override
	public HelpDeskRequest getHDRequest(CIRelationShip ciRelationShip) {
		return new CIRelationShipReqAdapter(ciRelationShip, getRestAPIKey());
	}

	@Override
	public HelpDeskRequest getHDRequest(CITypeAttributeComposite ciTypeAttrComposite) {
		return null;
	}

	@Override
	public HelpDeskRequest getHDRequest(AdminOperationObject adminOperationObject) {
		return null;
	}

	/**
	 * Read from the connection settings on every call, so a changed key applies to the next
	 * request.
	 */
	protected String getRestAPIKey() {
		return hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps().get("REST_API_KEY");
	}
}
