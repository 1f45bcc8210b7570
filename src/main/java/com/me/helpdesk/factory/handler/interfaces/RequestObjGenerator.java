/*
 * One overload per object kind turns it into a request that a RequestHandler sends the same way
 * whatever its kind. An implementation may return null for kinds it has no request for, as
 * DefaultRequestObjGenerator does for tickets, notes, admin look-ups, CI types and attributes, so
 * callers must check the result.
 */
package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.request.HelpDeskRequest;

/**
 * Turns the library's objects into requests in the help desk's own format.
 */
public interface RequestObjGenerator extends HelpDeskHandler {

	/**
	 * The overload is picked at compile time from the argument's declared type.
	 */
	public HelpDeskRequest getHDRequest(Ticket ticket);

	public HelpDeskRequest getHDRequest(TicketNotes ticketNotes);

	public HelpDeskRequest getHDRequest(ConfigurationItemComposite ciComposite);

	public HelpDeskRequest getHDRequest(ConfigurationItemType ciType);

	public HelpDeskRequest getHDRequest(CIRelationShip ciRelationShip);

	public HelpDeskRequest getHDRequest(CITypeAttributeComposite ciTypeAttrComposite);

	public HelpDeskRequest getHDRequest(AdminOperationObject adminOperationObject);
}
