/*
 * Carries one note operation on one ticket. The operation and ticket id are fixed at construction;
 * the note id, text and four delivery flags are set afterwards as the operation needs them.
 */
package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants.TicketNotesOperation;

/**
 * A note on a ticket. The ticket id is the help desk's id of the ticket (a ServiceNow sys_id for
 * ServiceNow); the note id is needed to edit, delete or read one note.
 */
public class TicketNotes {

	private TicketNotesOperation operation;
	private String ticketId;
	private String noteId;
	private String notes;
	/**
	 * All four flags start false: unless set, the note is hidden from the requester, notifies no
	 * technician, is not marked as first response and is not added to linked requests.
	 */
	private boolean showToRequester = false;
	private boolean notifyTechnician = false;
	private boolean markFirstResponse = false;
	private boolean addToLinkedRequests = false;

	/**
	 * Nothing is checked here; a null operation or ticket id is kept as given.
	 */
	public TicketNotes(TicketNotesOperation operation, String ticketId) {
		this.operation = operation;
		this.ticketId = ticketId;
	}

	public TicketNotesOperation getOperation() {
		return operation;
	}

	public String getTicketId() {
		return ticketId;
	}

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isShowToRequester() {
		return showToRequester;
	}

	public void setShowToRequester(boolean showToRequester) {
		this.showToRequester = showToRequester;
	}

	public boolean isNotifyTechnician() {
		return notifyTechnician;
	}

	public void setNotifyTechnician(boolean notifyTechnician) {
		this.notifyTechnician = notifyTechnician;
	}

	public boolean isMarkFirstResponse() {
		return markFirstResponse;
	}

	public void setMarkFirstResponse(boolean markFirstResponse) {
		this.markFirstResponse = markFirstResponse;
	}

	public boolean isAddToLinkedRequests() {
		return addToLinkedRequests;
	}

	public void setAddToLinkedRequests(boolean addToLinkedRequests) {
		this.addToLinkedRequests = addToLinkedRequests;
	}

	@Override
	public String toString() {
		// The four delivery flags are left out of this text.
		return "TicketNotes [operation=" + operation + ", ticketId=" + ticketId + ", noteId=" + noteId + ", notes=" + notes + "]";
	}
}
