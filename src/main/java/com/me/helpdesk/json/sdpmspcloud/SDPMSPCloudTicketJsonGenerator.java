/*
 * Builds the request body for creating or updating a ticket from a Ticket's field map, using the
 * SDPOD generators for close requests, custom fields, value formatting and the final wrapping.
 * getTicketJson walks each field and picks a JSON shape from its name. Customer becomes an id
 * object, and subject and description stay plain strings. Impact and urgency become name objects,
 * and asset and configuration items become one-element arrays. udf_ fields and registered custom
 * values go through setCustomField. addCustomFields separately gathers each field whose name is
 * outside a fixed standard list into the udf_fields object of the given JSON.
 */
package com.me.helpdesk.json.sdpmspcloud;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.sdpod.SDPODJsonGenerator;
import com.me.helpdesk.json.sdpod.SDPODTicketJsonGenerator;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketFieldValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPMSPCloudTicketJsonGenerator {

	public static String getTicketJson(Ticket ticket) {
		if (ticket == null) {
			return null;
		}
		// Close requests skip this builder entirely and use the SDPOD ticket body unchanged.
		if (ticket.getOperation() == HelpDeskConstants.TicketOperation.CLOSE_REQUEST) {
			return SDPODTicketJsonGenerator.getTicketJson(ticket);
		}
		JSONObject inputJson = new JSONObject();
		String toReturn = null;

		for (String ticketField : ticket.getFields().keySet()) {
			// The try sits inside the loop, so a JSONException on one field is printed and the
			// remaining fields are still added.
			try {
				String field = ticket.getFields().get(ticketField);
				if (ticketField.equals(HelpDeskConstants.TicketField.customer
						.toString())) {
					// A null customer is skipped rather than sent as an empty object.
					if (field != null) {
						JSONObject customerJson = new JSONObject();
						customerJson.put("id", field);
						inputJson.put(ticketField, customerJson);
					}
				} else if (ticketField
						.equals(HelpDeskConstants.TicketField.subject
								.toString())
						|| ticketField
								.equals(HelpDeskConstants.TicketField.description
										.toString())) {
					inputJson.put(ticketField, field);
				} else {
					// requesttemplate is renamed to template before shaping, so it is sent as
					// {"id": value} under the template key.
					if (HelpDeskConstants.TicketField.requesttemplate.toString()
							.equals(ticketField)) {
						ticketField = HelpDeskConstants.TicketField.template
								.toString();
					}
					// innerJSON stays null for a null value. The asset and configuration_items
					// branches are then skipped, and the site branch and the final branch put
					// null, which leaves the key out.
					JSONObject innerJSON = null;
					if (field != null) {
						innerJSON = new JSONObject();
						// Impact and urgency are sent by name, all other fields by id; for
						// example, urgency "High" becomes {"name":"High"} and status "2" becomes
						// {"id":"2"}.
						if (ticketField
								.equals(HelpDeskConstants.TicketField.impact
										.toString())
								|| ticketField
										.equals(HelpDeskConstants.TicketField.urgency
												.toString())) {
							innerJSON.put("name", field);
						} else {
							innerJSON.put("id", field);
						}
					}
					// The asset key is renamed to assets and wrapped in a one-element array; for
					// example, asset "12" becomes assets [{"id":"12"}].
					if (innerJSON != null && HelpDeskConstants.TicketField.asset.toString().equals(
							ticketField)) {
						ticketField = HelpDeskConstants.TicketField.assets
								.toString();
						JSONArray innerArray = new JSONArray();
						innerArray.put(innerJSON);
						inputJson.put(ticketField, innerArray);
					} else if (innerJSON != null && HelpDeskConstants.TicketField.configuration_items
							.toString().equals(ticketField)) {
						JSONArray innerArray = new JSONArray();
						innerArray.put(innerJSON);
						inputJson.put(ticketField, innerArray);
					} else if (HelpDeskConstants.TicketField.site.toString()
							.equals(ticketField)) {
						inputJson.put(ticketField, innerJSON);
					} else if (ticketField != null
							&& ticketField.startsWith("udf_")) {
						// A udf_ field with no registered TicketFieldValue is passed as its raw
						// string; otherwise the typed value is used.
						if (ticket.getCustomField(ticketField) == null) {
							SDPODTicketJsonGenerator.setCustomField(inputJson,
									ticketField, field);
						} else {
							SDPODTicketJsonGenerator.setCustomField(inputJson,
									ticket.getCustomField(ticketField));
						}
					} else {
						if (ticketField != null
								&& ticket.getCustomField(ticketField) != null) {
							TicketFieldValue ticketFieldValue = ticket
									.getCustomField(ticketField);
							if (ticketFieldValue.isCustomField()) {
								SDPODTicketJsonGenerator.setCustomField(
										inputJson, ticketFieldValue);
							} else {
								String fieldType = ticketFieldValue
										.getFieldType();
								String fieldValue = ticketFieldValue
										.getFieldValue();
								Object formattedValue = SDPODTicketJsonGenerator
										.getFormattedValueForSystemFields(
												fieldValue, fieldType);
								if (formattedValue != null) {
									inputJson.put(ticketField, formattedValue);
								}
							}
						} else {
							inputJson.put(ticketField, innerJSON);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The collected fields are wrapped by SDPODJsonGenerator.getInputJson to form the final
		// request string.
		toReturn = SDPODJsonGenerator.getInputJson(inputJson);

		return toReturn;
	}

	public static void addCustomFields(Ticket ticket, JSONObject inputObject) {

		for (String key : ticket.getFields().keySet()) {

			// Only fields outside this standard list are treated as user-defined and copied into
			// udf_fields.
			if (!HelpDeskConstants.TicketField.subject.toString().equals(key)
					&& !HelpDeskConstants.TicketField.description.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.item.toString().equals(
							key)
					&& !HelpDeskConstants.TicketField.priority.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.category.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.group.toString().equals(
							key)
					&& !HelpDeskConstants.TicketField.subcategory.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.technician.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.status.toString().equals(
							key)
					&& !HelpDeskConstants.TicketField.requesttemplate
							.toString().equals(key)
					&& !HelpDeskConstants.TicketField.asset.toString().equals(
							key)
					&& !HelpDeskConstants.TicketField.site.toString().equals(
							key)
					&& !HelpDeskConstants.TicketField.requester.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.callbackURL.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.requester_name
							.toString().equals(key)
					&& !HelpDeskConstants.TicketField.account.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.customer.toString()
							.equals(key)
					&& !HelpDeskConstants.TicketField.configuration_items
							.toString().equals(key)
					&& !HelpDeskConstants.TicketField.impact.toString().equals(
							key)
					&& !HelpDeskConstants.TicketField.urgency.toString()
							.equals(key)) {

				try {
					JSONObject innerObject = new JSONObject();
					// An existing udf_fields object is reused, so repeated calls merge keys into
					// it instead of replacing it.
					if (inputObject != null
							&& inputObject
									.has(HelpDeskConstants.AdminOperation.udf_fields
											.toString())) {
						innerObject = inputObject
								.getJSONObject(HelpDeskConstants.AdminOperation.udf_fields
										.toString());

					}
					innerObject.put(key, ticket.getField(key));
					inputObject
							.put(HelpDeskConstants.AdminOperation.udf_fields
									.toString(), innerObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}
}
