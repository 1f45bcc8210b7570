package com.me.helpdesk.request.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketFieldValue;
import com.me.helpdesk.request.AbstractRequestAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the Table API request of a ticket on the incident table: an add posts the incident, the
 * other operations address it by the ticket's sys_id. An edit also sets incident_state to the
 * ticket's reopen code, so it reopens a resolved or closed incident; a close sets the closed
 * state, close code and close notes.
 */
public class ServiceNowIncidentAdapter extends AbstractRequestAdapter implements HelpDeskConstants {

	private static final String INCIDENT_API = "/api/now/v1/table/incident";

	/**
	 * Ticket field names and the incident columns they go to; other fields keep their name.
	 */
	private static final Map<String, String> INCIDENT_KEYS = new HashMap<String, String>();
	static {
		INCIDENT_KEYS.put(TicketField.subject.toString(), SUBJECT_KEY);
		INCIDENT_KEYS.put(TicketField.group.toString(), GROUP);
		INCIDENT_KEYS.put(TicketField.technician.toString(), ASSIGNED_TO);
		INCIDENT_KEYS.put(TicketField.configuration_items.toString(), CMDB_CI);
		INCIDENT_KEYS.put(TicketField.closeComment.toString(), CLOSE_NOTES);
	}

	private final Ticket ticket;

	public ServiceNowIncidentAdapter(Ticket ticket, String userName, String password) {
		super(ticket.getOperation() == TicketOperation.ADD_REQUEST ? INCIDENT_API : INCIDENT_API + "/" + ticket.getSysId(),
				Modules.TICKET, ticket.getOperation().toString(), "json", userName, password);
		this.ticket = ticket;
	}

	@Override
	public String getInputData() {
		JSONObject incident = new JSONObject();
		switch (ticket.getOperation()) {
		case ADD_REQUEST:
		case EDIT_REQUEST:
			for (Map.Entry<String, String> field : ticket.getFields().entrySet()) {
				String key = INCIDENT_KEYS.get(field.getKey());
				incident.put(key != null ? key : field.getKey(), field.getValue());
			}
			for (TicketFieldValue field : ticket.getCustomFields().values()) {
				incident.put(field.getFieldName(), field.getFieldValue());
			}
			incident.put(IMPACT_KEY, ticket.getImpact());
			if (ticket.getOperation() == TicketOperation.EDIT_REQUEST) {
				incident.put(INCIDENT_STATE_KEY, String.valueOf(ticket.getReopenCode()));
			}
			break;
		case CLOSE_REQUEST:
			incident.put(INCIDENT_STATE_KEY, String.valueOf(CLOSE_STATE));
			incident.put(CLOSE_CODE_KEY, CLOSE_CODE);
			incident.put(CLOSE_NOTES, ticket.getCloseComment());
			break;
		case ADD_RESOLUTION:
			incident.put(CLOSE_NOTES, ticket.getCloseComment());
			break;
		default:
			return null;
		}
		return incident.toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		switch (ticket.getOperation()) {
		case ADD_REQUEST:
			return Method.POST;
		case GET_REQUEST:
			return Method.GET;
		case DELETE_REQUEST:
			return Method.DELETE;
		default:
			return Method.PUT;
		}
	}
}
