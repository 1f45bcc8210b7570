/*
 * Turns a Ticket into the request input JSON string for the helpdesk API. getTicketJson either
 * builds a close payload of closure_info, resolution and status, or walks every ticket field and
 * shapes it by its name. Subject and description go out as plain strings, impact and urgency as
 * name objects, and most other fields as id objects. Asset and configuration_items become
 * one-element arrays, and udf_ keys and custom fields are merged into one udf_fields object
 * through setCustomField. getFormattedValue and getFormattedValueForSystemFields map a field type
 * to its JSON form, and the finished object is passed to SDPODJsonGenerator.getInputJson.
 * addCustomFields separately copies every field outside a fixed list of system keys into
 * udf_fields of a caller's object.
 */
package com.me.helpdesk.json.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketFieldValue;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPODTicketJsonGenerator {
	
	/** 
	 * Builds the request input JSON for the given ticket. A close request
	 * produces only the closure info, resolution and status.
	 */
	@SuppressWarnings("unchecked")
	public static String getTicketJson(Ticket ticket){
		JSONObject inputJson = new JSONObject();
		JSONObject closeComments = new JSONObject();
		String toReturn = null;
		StringBuilder temp = new StringBuilder();
		// A close request ignores all other ticket fields except closure_code and status.
		if(ticket.getOperation() == HelpDeskConstants.TicketOperation.CLOSE_REQUEST) {
			try {	
				// The acknowledgement flag is sent as the string "true", not as a JSON boolean.
				inputJson.put("requester_ack_resolution","true");
				inputJson.put("requester_ack_comments",ticket.getCloseComment());				
				inputJson.put("closure_comments",ticket.getCloseComment());
				// closure_code is added only when it is present and non-empty, wrapped as {"name":
				// code}.
				if(ticket.getFields() != null && ticket.getFields().get("closure_code")!=null && !ticket.getFields().get("closure_code").isEmpty()) {
					JSONObject closureCodeJson = new JSONObject();
					closureCodeJson.put("name",ticket.getFields().get("closure_code"));
					inputJson.put("closure_code",closureCodeJson);
				}
				closeComments.put("closure_info",inputJson);
				// The resolution content repeats the close comment already used for both comment
				// keys above.
				closeComments.put("resolution",new JSONObject().put("content",ticket.getCloseComment()));			
			} catch (JSONException je) {
				je.printStackTrace();
			}
			JSONObject statusJson = new JSONObject();
			
			// This block has its own try, so status is still attempted if building closure_info
			// threw. With org.json, putting a null id leaves statusJson as {}.
			try {
				statusJson.put("id",ticket.getFields().get(HelpDeskConstants.TicketField.status.toString()));
				closeComments.put("status",statusJson);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			temp= new StringBuilder(SDPODJsonGenerator.getInputJson(closeComments));
			toReturn = temp.toString();
		}
		else if(ticket != null) {
			// Each field is shaped on its own. A JSONException is caught per field, so only that
			// one field is lost and the loop goes on.
			for(String ticketField : ticket.getFields().keySet()) { 
				try {		
					String field = ticket.getFields().get(ticketField);
					if(!ticketField.equals(HelpDeskConstants.TicketField.subject.toString()) &&
					   !ticketField.equals(HelpDeskConstants.TicketField.description.toString())) {
						// requesttemplate is renamed before shaping, so it is sent as
						// template:{"id": value}, and every later branch tests the new name.
						if(HelpDeskConstants.TicketField.requesttemplate.toString().equals(ticketField)) {
							ticketField = HelpDeskConstants.TicketField.template.toString();
						}
						JSONObject innerJSON = null;
						// A null field value leaves innerJSON null. The final put with null then
						// omits the key under org.json. For example, impact "High" gives
						// {"impact":{"name":"High"}}, while group "12" gives
						// {"group":{"id":"12"}}.
						if(field != null) {
							innerJSON = new JSONObject();
							if(ticketField.equals(HelpDeskConstants.TicketField.impact.toString()) || ticketField.equals(HelpDeskConstants.TicketField.urgency.toString())) {
								innerJSON.put("name", field);
							}else {
								innerJSON.put("id", field);
							}
							
						}
						// asset is sent under assets as a one-element array. configuration_items
						// keeps its key but is also wrapped in an array. Both are left out while
						// innerJSON is null.
						if(innerJSON != null && HelpDeskConstants.TicketField.asset.toString().equals(ticketField)) {
							ticketField = HelpDeskConstants.TicketField.assets.toString();
							JSONArray innerArray = new JSONArray();
							innerArray.put(innerJSON);
							inputJson.put(ticketField, innerArray);
						}else if(innerJSON != null && HelpDeskConstants.TicketField.configuration_items.toString().equals(ticketField)){
							JSONArray innerArray = new JSONArray();
							innerArray.put(innerJSON);
							inputJson.put(ticketField, innerArray);
						}else if(HelpDeskConstants.TicketField.site.toString().equals(ticketField)) {
							inputJson.put(ticketField, innerJSON);
						}else if(ticketField!=null && ticketField.startsWith("udf_")) {
							if(ticket.getCustomField(ticketField)==null) {
								setCustomField(inputJson,ticketField,field);
							}else {
								setCustomField(inputJson,ticket.getCustomField(ticketField));
							}
						}
						else if(ticketField!=null && ticket.getCustomField(ticketField)!=null) {
							TicketFieldValue ticketFieldValue = ticket.getCustomField(ticketField);
							if(ticketFieldValue.isCustomField()){
								setCustomField(inputJson,ticketFieldValue);
							}else {
								String fieldType = ticketFieldValue.getFieldType();
								String fieldValue = ticketFieldValue.getFieldValue();
								Object formattedValue = getFormattedValueForSystemFields(fieldValue, fieldType);
								if(formattedValue!=null) {
									inputJson.put(ticketField, formattedValue);
								}
							}
						}else {
							inputJson.put(ticketField, innerJSON);
						}
					} else {
						inputJson.put(ticketField, field);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			
			temp = new StringBuilder(SDPODJsonGenerator.getInputJson(inputJson));
			toReturn = temp.toString();
		}
		return toReturn;
	}


	
	/**
	 * Every key outside the system-field list is copied as an unformatted string into udf_fields.
	 * An existing udf_fields object is reused, so repeated calls merge their keys.
	 */
	public static void addCustomFields(Ticket ticket , JSONObject inputObject){
		Map<String,String> allFields = ticket.getFields();
		Iterator<String> itr = allFields.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next();
			if(!HelpDeskConstants.TicketField.subject.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.description.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.item.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.priority.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.category.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.group.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.subcategory.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.technician.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.status.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.requesttemplate.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.asset.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.site.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.requester.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.callbackURL.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.requester_name.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.account.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.configuration_items.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.impact.toString().equals(key) &&
			   !HelpDeskConstants.TicketField.urgency.toString().equals(key)) {
				
				try {
					JSONObject innerObject = new JSONObject();
					if (inputObject!=null && inputObject.has(HelpDeskConstants.AdminOperation.udf_fields.toString())){
						innerObject = inputObject.getJSONObject(HelpDeskConstants.AdminOperation.udf_fields.toString());
					}
					innerObject.put(key, ticket.getField(key));
					inputObject.put(HelpDeskConstants.AdminOperation.udf_fields.toString(), innerObject);
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}
	
	/*
	 * Converts a field value to the JSON form expected for its field type.
	 * Returns null for unknown field types.
	 */
	public static Object getFormattedValue(String fieldValue,String fieldType) {
		Object toReturn = null;
		try {
			// A null value or type yields null, which callers take as "skip this field".
			if(fieldValue==null || fieldType==null) {
				return toReturn;
			}
			if(fieldType.equalsIgnoreCase("Single Line") ||
					fieldType.equalsIgnoreCase("Multi Line") ||
					fieldType.equalsIgnoreCase("Numeric Field") ||
					fieldType.equalsIgnoreCase("Decimal") ||
					fieldType.equalsIgnoreCase("Currency") ||
					fieldType.equalsIgnoreCase("Percent") ||
					fieldType.equalsIgnoreCase("Pick List") ||
					fieldType.equalsIgnoreCase("Radio Button") ||
					fieldType.equalsIgnoreCase("Email") ||
					fieldType.equalsIgnoreCase("Phone") ||
					fieldType.equalsIgnoreCase("Url")) {
				// Plain scalar types pass the string through unchanged, so numbers stay strings,
				// for example "42".
				toReturn = fieldValue;
			}else if(fieldType.equalsIgnoreCase("Multi Select") 
					|| fieldType.equalsIgnoreCase("Check Box")) {
				JSONArray jsonArray = new JSONArray();
				// A comma list is split and empty pieces are dropped. For example, "a,,b" becomes
				// ["a","b"], and "" becomes [].
				String[] fieldValues = fieldValue.split(",");
				for(String field : fieldValues) {
					if(field!=null && !field.equalsIgnoreCase("")) {
						jsonArray.put(field);
					}
				}
				toReturn = jsonArray;
			}else if(fieldType.equalsIgnoreCase("Date/Time Field") ||
					fieldType.equalsIgnoreCase("Datestamp")) {
				// Date and reference values are both wrapped as {"value": fieldValue}.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("value", fieldValue);
				return jsonObject;
			}else if(fieldType.equalsIgnoreCase("Reference Entity")) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("value", fieldValue);
				return jsonObject;
			}else if(fieldType.equalsIgnoreCase("Decision Box")) {
				// This returns a Boolean: true only for "true" in any case, and false for anything
				// else, such as "yes".
				return "true".equalsIgnoreCase(fieldValue);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * For system fields a Pick List becomes {"name": value}, whereas getFormattedValue returns a
	 * custom Pick List as a plain string. For example, ("Low", "Pick List") gives {"name":"Low"}.
	 * Every other type is delegated to getFormattedValue.
	 */
	public static Object getFormattedValueForSystemFields(String fieldValue,String fieldType) {
		Object toReturn = null;
		try {
			if("Pick List".equalsIgnoreCase(fieldType)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", fieldValue);
				return jsonObject;
			}
			else {
				return getFormattedValue(fieldValue, fieldType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * udf_fields is created on first use and stored in inputJson before it is filled, so later
	 * puts change the same stored object. Nothing is added when the name or value is null, or when
	 * the type formats to null.
	 */
	@SuppressWarnings("unchecked")
	public static void setCustomField(JSONObject inputJson,TicketFieldValue ticketFieldValue) {
		try {
			JSONObject customFieldJson = null;
			if(inputJson!=null && inputJson.has(HelpDeskConstants.AdminOperation.udf_fields.toString())) {
				customFieldJson = inputJson.getJSONObject(HelpDeskConstants.AdminOperation.udf_fields.toString());
			}
			if(customFieldJson==null) {
				customFieldJson = new JSONObject();
				inputJson.put(HelpDeskConstants.AdminOperation.udf_fields.toString(), customFieldJson);
			}
			if(ticketFieldValue!=null && ticketFieldValue.getFieldName()!=null &&
					ticketFieldValue.getFieldValue()!=null) {
				Object formattedValue = getFormattedValue(ticketFieldValue.getFieldValue(),ticketFieldValue.getFieldType());
				if(formattedValue!=null) {
					try {
						customFieldJson.put(ticketFieldValue.getFieldName(), formattedValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the other overload, but it stores the raw string with no type formatting, and it
	 * skips a null key or value.
	 */
	@SuppressWarnings("unchecked")
	public static void setCustomField(JSONObject inputJson,String key,String value) {
		try {
			JSONObject customFieldJson = null;
			if(inputJson!=null && inputJson.has(HelpDeskConstants.AdminOperation.udf_fields.toString())) {
				customFieldJson = inputJson.getJSONObject(HelpDeskConstants.AdminOperation.udf_fields.toString());
			}
			if(customFieldJson==null) {
				customFieldJson = new JSONObject();
				inputJson.put(HelpDeskConstants.AdminOperation.udf_fields.toString(), customFieldJson);
			}
			if(key!=null && value!=null) {
				
					try {
						customFieldJson.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
