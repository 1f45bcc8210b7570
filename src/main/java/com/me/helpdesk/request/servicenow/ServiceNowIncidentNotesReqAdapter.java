package com.me.helpdesk.request.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.request.AbstractRequestAdapter;

import org.json.JSONObject;

/**
 * Adds a note to an incident as a work note: PATCH of the incident (addressed by the notes'
 * ticket id, its sys_id) with {"work_notes":text}.
 */
public class ServiceNowIncidentNotesReqAdapter extends AbstractRequestAdapter implements HelpDeskConstants {

	private final TicketNotes ticketNotes;

	public ServiceNowIncidentNotesReqAdapter(TicketNotes ticketNotes, String userName, String password) {
		super("/api/now/v1/table/incident/" + ticketNotes.getTicketId(), Modules.TICKET_NOTES, ticketNotes.getOperation().toString(), "json",
				userName, password);
		this.ticketNotes = ticketNotes;
	}

	@Override
	public String getInputData() {
		return new JSONObject().put(WORK_NOTES_KEY, ticketNotes.getNotes()).toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		return Method.PATCH;
	}
}
