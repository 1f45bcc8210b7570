package com.me.helpdesk.request.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.sdpod.SDPODTicketJsonGenerator;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.request.AbstractRequestAdapter;

/**
 * A ticket (request) call to the v3 API: adding posts to /api/v3/requests; every other operation
 * addresses /api/v3/requests/{id}, the id being the sys id when set, else the ticket id.
 */
public class SDPODTicketRequestAdapter extends AbstractRequestAdapter {

	private static final String TICKET_URL_PATH = "/api/v3/requests";
	private Ticket ticket;

	public SDPODTicketRequestAdapter(Ticket ticket, String technKey) {
		super(ticket.getOperation() == HelpDeskConstants.TicketOperation.ADD_REQUEST ? TICKET_URL_PATH
				: TICKET_URL_PATH + "/" + (ticket.getSysId() != null ? ticket.getSysId() : String.valueOf(ticket.getTicketId())),
				HelpDeskConstants.Modules.TICKET, ticket.getOperation().toString(), "json", technKey);
		this.ticket = ticket;
	}

	/**
	 * Get and delete send nothing (a body would go out as ids= on a delete).
	 */
	@Override
	public String getInputData() {
		if (ticket.getOperation() == HelpDeskConstants.TicketOperation.GET_REQUEST || ticket.getOperation() == HelpDeskConstants.TicketOperation.DELETE_REQUEST) {
			return null;
		}
		return SDPODTicketJsonGenerator.getTicketJson(ticket);
	}

	/**
	 * Add and add-resolution post; edit and close put; get gets; delete deletes.
	 */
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
