/*
 * Maps a ticket's operation to a REST call on the cloud requests endpoint. The path, the body and
 * the HTTP method are each derived from ticket.getOperation().
 */
package com.me.helpdesk.request.sdpmspcloud;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.sdpmspcloud.SDPMSPCloudTicketJsonGenerator;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.request.AbstractRequestAdapter;

public class SDPMSPCloudTicketRequestAdapter extends AbstractRequestAdapter {
    private static final String TICKET_URL_PATH = "/api/v3/requests/";
    private Ticket ticket;

    public SDPMSPCloudTicketRequestAdapter(Ticket ticket, String technKey) {
        // Only ADD_REQUEST posts to the collection; every other operation targets one ticket, e.g.
        // sysId 42 gives "/api/v3/requests/42".
        super(ticket.getOperation() == HelpDeskConstants.TicketOperation.ADD_REQUEST ? TICKET_URL_PATH : (TICKET_URL_PATH + ticket.getSysId()), HelpDeskConstants.Modules.TICKET, ticket.getOperation().toString(), "json", technKey);
        this.ticket = ticket;
    }

    @Override
    public String getInputData() {
        // GET and DELETE send no body; every other operation serialises the whole ticket.
        if (this.ticket.getOperation() != HelpDeskConstants.TicketOperation.DELETE_REQUEST && this.ticket.getOperation() != HelpDeskConstants.TicketOperation.GET_REQUEST) {
            return SDPMSPCloudTicketJsonGenerator.getTicketJson(this.ticket);
        }
        return null;
    }

    @Override
    public HelpDeskConstants.Method getMethod() {
        // POST is the fallback, covering ADD_REQUEST and any operation not listed below; EDIT and
        // CLOSE both update the ticket in place with PUT.
        HelpDeskConstants.Method toReturn = HelpDeskConstants.Method.POST;
        if (this.ticket.getOperation() == HelpDeskConstants.TicketOperation.EDIT_REQUEST || this.ticket.getOperation() == HelpDeskConstants.TicketOperation.CLOSE_REQUEST) {
            toReturn = HelpDeskConstants.Method.PUT;
        } else if (this.ticket.getOperation() == HelpDeskConstants.TicketOperation.GET_REQUEST) {
            toReturn = HelpDeskConstants.Method.GET;
        } else if (this.ticket.getOperation() == HelpDeskConstants.TicketOperation.DELETE_REQUEST) {
            toReturn = HelpDeskConstants.Method.DELETE;
        } 		
	    return toReturn;
    }
}
