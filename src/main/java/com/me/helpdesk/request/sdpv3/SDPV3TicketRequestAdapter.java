package com.me.helpdesk.request.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.sdpv3.SDPV3JsonGenerator;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.request.AbstractRequestAdapter;

/**
 * The v3 API request for a ticket: ADD_REQUEST posts to /api/v3/requests; EDIT_REQUEST and
 * CLOSE_REQUEST put to, GET_REQUEST gets, DELETE_REQUEST deletes and ADD_RESOLUTION posts to
 * /api/v3/requests/{id}. The id is the ticket's sys_id when it has one, else its numeric id.
 */
public class SDPV3TicketRequestAdapter extends AbstractRequestAdapter {

	private static final String TICKET_URL_PATH = "/api/v3/requests";

	private Ticket ticket;

	public SDPV3TicketRequestAdapter(Ticket ticket, String technKey) {
		super(getUrl(ticket), HelpDeskConstants.Modules.TICKET, ticket.getOperation().toString(), "json", technKey);
		this.ticket = ticket;
	}

	private static String getUrl(Ticket ticket) {
		if (ticket.getOperation() == HelpDeskConstants.TicketOperation.ADD_REQUEST) {
			return TICKET_URL_PATH;
		}
		return TICKET_URL_PATH + "/" + (ticket.getSysId() != null ? ticket.getSysId() : String.valueOf(ticket.getTicketId()));
	}

	@Override
	public String getInputData() {
		switch (ticket.getOperation()) {
		case ADD_REQUEST:
		case EDIT_REQUEST:
			return SDPV3JsonGenerator.getTicketJson(ticket);
		case CLOSE_REQUEST:
			return SDPV3JsonGenerator.getTicketJsonForClosure(ticket);
		case ADD_RESOLUTION:
			return SDPV3JsonGenerator.getTicketJsonForResolution(ticket);
		default:
			return null;
		}
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		switch (ticket.getOperation()) {
		case EDIT_REQUEST:
		case CLOSE_REQUEST:
			return HelpDeskConstants.Method.PUT;
		case GET_REQUEST:
			return HelpDeskConstants.Method.GET;
		case DELETE_REQUEST:
			return HelpDeskConstants.Method.DELETE;
		default:
			return HelpDeskConstants.Method.POST;
		}
	}
}
