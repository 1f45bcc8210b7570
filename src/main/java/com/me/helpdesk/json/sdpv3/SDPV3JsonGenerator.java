/*
 * Builds the JSON bodies sent for three ticket operations: closing a request, adding a resolution,
 * and creating or updating a request from the ticket's field map. getTicketJson walks every field
 * entry. It renames some keys and writes each value as a plain string, an {"id"} or {"name"}
 * object, a one-element array, or an entry inside a shared udf_fields object. Custom values are
 * converted by type in getFormattedValue, which both getTicketJson and the typed setCustomField
 * use. A JSONException is printed and swallowed, so a key can be missing from the output instead
 * of the call failing.
 */
package com.me.helpdesk.json.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.sdpod.SDPODJsonGenerator;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketFieldValue;
import com.me.helpdesk.util.FormatUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPV3JsonGenerator {
	

	/** 
	 * To return Request Json for Request Closure
	 */
	public static String getTicketJsonForClosure(Ticket ticket) {
		// Returns null unless the operation is CLOSE_REQUEST. Otherwise it nests the two
		// acknowledgement entries and the ticket's close comment under "closure_info" and wraps
		// that with SDPODJsonGenerator.getInputJson.
		JSONObject inputJson = new JSONObject();
		JSONObject closeComments = new JSONObject();
		String toReturn = null;
		StringBuilder temp = new StringBuilder();
		if(ticket.getOperation() == HelpDeskConstants.TicketOperation.CLOSE_REQUEST) {
			try {
				inputJson.put("requester_ack_resolution", "true");
				inputJson.put("requester_ack_comments", "Alarm cleared.");
				inputJson.put("closure_comments", ticket.getCloseComment());
				closeComments.put("closure_info", inputJson);
			} catch (JSONException je) {
				je.printStackTrace();
			}
			// This runs even after a caught JSONException, so a partly filled closure_info can
			// still be wrapped and returned.
			temp	= new StringBuilder(SDPODJsonGenerator.getInputJson(closeComments));
			toReturn = temp.toString();
		}
		return toReturn;
	}
	
	/**
	 * To return Request Json for Request Resolution
	 */
	public static String getTicketJsonForResolution(Ticket ticket) {
		// Returns null unless the operation is ADD_RESOLUTION, and gives
		// {"resolution":{"content":closeComment}}. Unlike the other two builders, the result is
		// not passed through SDPODJsonGenerator.getInputJson.
		JSONObject jsonData = new JSONObject();
		JSONObject inputJSONData = new JSONObject();
		String toReturn = null;
		if(ticket.getOperation() == HelpDeskConstants.TicketOperation.ADD_RESOLUTION) {
			try {
				// org.json's put drops a key whose value is null, so a null close comment gives an
				// empty resolution object.
				jsonData.put("content", ticket.getCloseComment());
				inputJSONData.put("resolution", jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			toReturn = inputJSONData.toString();
		}
		return toReturn;
	}
	
	/** 
	 * Generate ticket Related Json for SDPV3
	 */
		public static String getTicketJson(Ticket ticket) {
			// Each key from ticket.getFields() is turned into one top-level entry, or one entry in
			// udf_fields. The whole object is then wrapped by SDPODJsonGenerator.getInputJson.
			JSONObject inputJson = new JSONObject();
			String toReturn = null;
			for(String ticketField : ticket.getFields().keySet()) {
				try {
					String field= ticket.getFields().get(ticketField);
					String key= "name";
					// The subject, description and callbackURL keys are copied as plain strings,
					// and callbackURL is sent under the callback_url name.
					if(ticketField.equals(HelpDeskConstants.TicketField.subject.toString()) || ticketField.equals(HelpDeskConstants.TicketField.description.toString()) || HelpDeskConstants.TicketField.callbackURL.toString().equals(ticketField)) {
						if(HelpDeskConstants.TicketField.callbackURL.toString().equals(ticketField)) {
							ticketField = HelpDeskConstants.TicketField.callback_url.toString();
						}					
						inputJson.put(ticketField, field);
					} else {
						// The rename happens before the checks below, so those checks compare
						// against the new names, template and requester.
						if(HelpDeskConstants.TicketField.requesttemplate.toString().equals(ticketField)) {
							ticketField=HelpDeskConstants.TicketField.template.toString();
						}else if(HelpDeskConstants.TicketField.requester_name.toString().equals(ticketField)) {
							ticketField=HelpDeskConstants.TicketField.requester.toString();
						}
						JSONObject innerJSON=null;
						// A null value or the "Choose a Value" placeholder leaves innerJSON null,
						// and the field then gets no object.
						if(field!=null && !field.equals("Choose a Value")){
							innerJSON = new JSONObject();
							// These fields are sent by id and all others by name. A numeric
							// template such as "12" gives {"id":"12"}, while "Default" gives
							// {"name":"Default"}.
							if(ticketField.equals(HelpDeskConstants.TicketField.status.toString()) || HelpDeskConstants.TicketField.asset.toString().equals(ticketField) || HelpDeskConstants.TicketField.configuration_items.toString().equals(ticketField)
									|| (HelpDeskConstants.TicketField.template.toString().equals(ticketField) && FormatUtil.isInteger(field))){
								innerJSON.put("id", field);
							}else{
								innerJSON.put(key, field);
							}
						}
						// asset is renamed to assets. Both it and configuration_items are sent as
						// one-element arrays, and left out while innerJSON is null.
						if(innerJSON != null && HelpDeskConstants.TicketField.asset.toString().equals(ticketField)) {
							ticketField = HelpDeskConstants.TicketField.assets.toString();
							JSONArray innerArray = new JSONArray();
							innerArray.put(innerJSON);
							inputJson.put(ticketField, innerArray);
						} else if(innerJSON != null && HelpDeskConstants.TicketField.configuration_items.toString().equals(ticketField)) {
							JSONArray innerArray = new JSONArray();
							innerArray.put(innerJSON);
							inputJson.put(ticketField, innerArray);
						} else if(HelpDeskConstants.TicketField.site.toString().equals(ticketField)) {
							inputJson.put(ticketField, innerJSON);
						}  else if(ticketField != null && ticketField.startsWith("udf_")) {
		
							// A udf_ key goes into udf_fields. If the ticket holds a
							// TicketFieldValue for it, that value is converted by its type;
							// otherwise the raw string is stored, and setCustomField skips it when
							// it is null.
							if(ticket.getCustomField(ticketField) == null) {
								setCustomField(inputJson, ticketField, field);
							} else {
								setCustomField(inputJson, ticket.getCustomField(ticketField));
							}
						} else if(ticketField != null && ticket.getCustomField(ticketField) != null) {
							TicketFieldValue ticketFieldValue = ticket.getCustomField(ticketField);
							String fieldType = ticketFieldValue.getFieldType();
							String fieldValue = ticketFieldValue.getFieldValue();
							Object formattedValue = getFormattedValue(fieldValue, fieldType);
							if(formattedValue != null) {
								inputJson.put(ticketField, formattedValue);
							}
						}	else {
							// Every other field goes in as its id or name object. As with site, a
							// null innerJSON removes the key.
							inputJson.put(ticketField, innerJSON);
						} 
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	
			toReturn=SDPODJsonGenerator.getInputJson(inputJson).toString(); 
			return toReturn;
		}
		
		/**
		 * Matches the type name case-insensitively. Single Line, Multi Line, Numeric and Decimal
		 * stay as the raw string; Pick List and Radio become {"name":v}; Date/Time becomes
		 * {"value":v}. MultiSelect and CheckBox split on commas and skip empty pieces, so "a,,b"
		 * gives [{"name":"a"},{"name":"b"}]. A null argument or an unlisted type returns null, and
		 * callers treat null as "leave the field out".
		 */
		public static Object getFormattedValue(String fieldValue, String fieldType) {
			try {
				if(fieldValue == null || fieldType == null) {
					return null;
				}
				if(fieldType.equalsIgnoreCase("Single Line") || fieldType.equalsIgnoreCase("Multi Line") || fieldType.equalsIgnoreCase("Numeric") || fieldType.equalsIgnoreCase("Decimal")) {
					return fieldValue;
				} else if(fieldType.equalsIgnoreCase("Pick List") || fieldType.equalsIgnoreCase("Radio")) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("name", fieldValue);
					return jsonObject;
				} else if(fieldType.equalsIgnoreCase("MultiSelect") || fieldType.equalsIgnoreCase("CheckBox")){
					JSONArray jsonArray = new JSONArray();
					String[] fieldValues = fieldValue.split(",");
					for(String field : fieldValues) {
						if(field != null && !field.equalsIgnoreCase("")) {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("name", field);
							jsonArray.put(jsonObject);
						}
					}
					return jsonArray;
				} else if(fieldType.equalsIgnoreCase("Date/Time")) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("value", fieldValue);
					return jsonObject;
				}
			} catch(JSONException je) {
				je.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Reuses the udf_fields object already in inputJson, or creates and attaches one, so
		 * repeated calls collect into a single object. The object is attached even when nothing is
		 * then added to it.
		 */
		public static void setCustomField(JSONObject inputJson, TicketFieldValue ticketFieldValue) {
			try {
				JSONObject customFieldJson = null;
				
				if(inputJson != null && inputJson.has(HelpDeskConstants.AdminOperation.udf_fields.toString())) {
					// If udf_fields exists but is not an object, getJSONObject throws. The outer
					// catch then skips the field.
					customFieldJson = inputJson.getJSONObject(HelpDeskConstants.AdminOperation.udf_fields.toString());
				}
				if(customFieldJson == null) {
					customFieldJson = new JSONObject();
					inputJson.put(HelpDeskConstants.AdminOperation.udf_fields.toString(), customFieldJson);
				}
				
	
				
				// The field is skipped when the name or the value is null, or when the type gives
				// no conversion.
				if(ticketFieldValue != null && ticketFieldValue.getFieldName() != null && ticketFieldValue.getFieldValue() != null) {
					Object formattedValue = getFormattedValue(ticketFieldValue.getFieldValue(), ticketFieldValue.getFieldType());
					
					if(formattedValue != null) {
						try {
							customFieldJson.put(ticketFieldValue.getFieldName(), formattedValue);
						} catch(JSONException ie) {
							ie.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Uses the same get-or-create step as the typed overload, but stores the value as the raw
		 * string with no type conversion.
		 */
		public static void setCustomField(JSONObject inputJson, String key, String value) {
			try {
				JSONObject customFieldJson = null;
				
				if(inputJson != null && inputJson.has(HelpDeskConstants.AdminOperation.udf_fields.toString())) {
					customFieldJson = inputJson.getJSONObject(HelpDeskConstants.AdminOperation.udf_fields.toString());
				}
				if(customFieldJson == null) {
					customFieldJson = new JSONObject();
					inputJson.put(HelpDeskConstants.AdminOperation.udf_fields.toString(), customFieldJson);
				}
				

				if(key != null && value != null) {
					customFieldJson.put(key, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}
