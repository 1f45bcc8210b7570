package com.me.helpdesk.request.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.request.AbstractRequestAdapter;

import org.json.JSONObject;

/**
 * The v3 API request for a note on a ticket: ADD_NOTE posts to /api/v3/requests/{id}/notes;
 * EDIT_NOTE puts to, DELETE_NOTE deletes and GET_NOTE gets .../notes/{noteId} (GET_NOTE without
 * a note id lists the notes). Add and edit send the note under "request_note".
 */
public class SDPV3TicketNotesReqAdapter extends AbstractRequestAdapter implements HelpDeskConstants {

	private TicketNotes ticketNotes;

	public SDPV3TicketNotesReqAdapter(TicketNotes ticketNotes, String technKey) {
		super(getUrl(ticketNotes), Modules.TICKET_NOTES, ticketNotes.getOperation().toString(), "json", technKey);
		this.ticketNotes = ticketNotes;
	}

	private static String getUrl(TicketNotes ticketNotes) {
		String url = "/api/v3/requests/" + ticketNotes.getTicketId() + "/notes";
		return ticketNotes.getOperation() == TicketNotesOperation.ADD_NOTE || ticketNotes.getNoteId() == null ? url : url + "/" + ticketNotes.getNoteId();
	}

	@Override
	public String getInputData() {
		if (ticketNotes.getOperation() != TicketNotesOperation.ADD_NOTE && ticketNotes.getOperation() != TicketNotesOperation.EDIT_NOTE) {
			return null;
		}
		JSONObject note = new JSONObject();
		note.put(DESCRIPTION, ticketNotes.getNotes());
		note.put(SHOW_TO_REQUESTER, ticketNotes.isShowToRequester());
		note.put(NOTIFY_TECHNICIAN, ticketNotes.isNotifyTechnician());
		note.put(MARK_FIRST_RESP, ticketNotes.isMarkFirstResponse());
		note.put(ADD_TO_LINKED_REQ, ticketNotes.isAddToLinkedRequests());
		return new JSONObject().put(REQUEST_NOTE, note).toString();
	}

	@Override
	public Method getMethod() {
		switch (ticketNotes.getOperation()) {
		case EDIT_NOTE:
			return Method.PUT;
		case DELETE_NOTE:
			return Method.DELETE;
		case GET_NOTE:
			return Method.GET;
		default:
			return Method.POST;
		}
	}
}
