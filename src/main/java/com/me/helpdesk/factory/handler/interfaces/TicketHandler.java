/*
 * Contract for a help desk ticket's life cycle: add, update, close, delete or handleTicket, each
 * answered with the help desk's response.
 */
package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.response.HelpDeskResponse;

public interface TicketHandler extends HelpDeskHandler {

	public HelpDeskResponse addTicket(Ticket ticket);

	public HelpDeskResponse closeTicket(Ticket ticket);

	public HelpDeskResponse deleteTicket(Ticket ticket);

	public HelpDeskResponse updateTicket(Ticket ticket);

	public HelpDeskResponse handleTicket(Ticket ticket);
}
