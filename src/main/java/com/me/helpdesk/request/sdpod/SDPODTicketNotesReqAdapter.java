/*
 * Chooses the path, body and verb from one value, the TicketNotes operation. The static getUrl
 * runs before the field is set because super needs the path, while getInputData and getMethod
 * switch on the same operation later.
 */
package com.me.helpdesk.request.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.request.AbstractRequestAdapter;

import org.json.JSONObject;

/**
 * A note call on a ticket: /api/v3/requests/{id}/notes, plus /{noteId} to edit, delete or read
 * one note. Add and edit send {"request_note":{...}}.
 */
public class SDPODTicketNotesReqAdapter extends AbstractRequestAdapter {

	private TicketNotes ticketNotes;

	public SDPODTicketNotesReqAdapter(TicketNotes ticketNotes, String technKey) {
		super(getUrl(ticketNotes), HelpDeskConstants.Modules.TICKET_NOTES, ticketNotes.getOperation().toString(), "json", technKey);
		this.ticketNotes = ticketNotes;
	}

	/**
	 * This is static because it is called inside the super(...) argument list. Example: ticket 42
	 * with note 7 gives /api/v3/requests/42/notes/7 for EDIT_NOTE. It gives
	 * /api/v3/requests/42/notes for ADD_NOTE, and also for any operation whose note id is null.
	 */
	private static String getUrl(TicketNotes ticketNotes) {
		StringBuilder url = new StringBuilder("/api/v3/requests/").append(ticketNotes.getTicketId()).append("/notes");
		if (ticketNotes.getOperation() != HelpDeskConstants.TicketNotesOperation.ADD_NOTE && ticketNotes.getNoteId() != null) {
			url.append("/").append(ticketNotes.getNoteId());
		}
		return url.toString();
	}

	@Override
	public String getInputData() {
		// Only add and edit carry a body; delete, get and any other operation send no body.
		if (ticketNotes.getOperation() != HelpDeskConstants.TicketNotesOperation.ADD_NOTE
				&& ticketNotes.getOperation() != HelpDeskConstants.TicketNotesOperation.EDIT_NOTE) {
			return null;
		}
		JSONObject note = new JSONObject();
		note.put(HelpDeskConstants.DESCRIPTION, ticketNotes.getNotes());
		note.put(HelpDeskConstants.SHOW_TO_REQUESTER, ticketNotes.isShowToRequester());
		note.put(HelpDeskConstants.NOTIFY_TECHNICIAN, ticketNotes.isNotifyTechnician());
		note.put(HelpDeskConstants.MARK_FIRST_RESP, ticketNotes.isMarkFirstResponse());
		note.put(HelpDeskConstants.ADD_TO_LINKED_REQ, ticketNotes.isAddToLinkedRequests());
		return new JSONObject().put(HelpDeskConstants.REQUEST_NOTE, note).toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		switch (ticketNotes.getOperation()) {
		case ADD_NOTE:
			return HelpDeskConstants.Method.POST;
		case EDIT_NOTE:
			return HelpDeskConstants.Method.PUT;
		case DELETE_NOTE:
			return HelpDeskConstants.Method.DELETE;
		// GET_NOTE, and every operation not named above, falls through to GET.
		default:
			return HelpDeskConstants.Method.GET;
		}
	}
}
