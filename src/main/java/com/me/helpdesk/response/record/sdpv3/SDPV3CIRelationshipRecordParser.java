/*
 * Reads the response to a CI relationship request, builds at most one Record, and reports the
 * status code, status and message through getters. Parsing runs in the constructor when a JSON
 * object is given, and again on each getRecords call, overwriting the shared fields. Nothing is
 * stored when response_status or its status_code is absent.
 */
package com.me.helpdesk.response.record.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SDPV3CIRelationshipRecordParser implements RecordParser, HelpDeskConstants{
	
    private static Logger logger  =  Logger.getLogger("CMDB");
    
    /**
     * These keep their initial values unless a 2000 response, or a 4000 delete response carrying a
     * message, is parsed.
     */
    int 				statusCode 		= 0;
    String 				status 			= null, 
    					message 		= null, 
    					operation		= null;
    	
	public JSONObject jsonObject;
    
    List<Record> records = new ArrayList<>(1);    
    
    public SDPV3CIRelationshipRecordParser(String operation, JSONObject responseJson){
    	this.operation = operation;
    	
    	this.jsonObject = responseJson;
        if(this.jsonObject!=null) 
        {
            records = getParsedRecords();
        }
    }    
    
	@Override
	public List<Record> getRecords() {
		return getParsedRecords();
	}

	@Override
	public int getStatusCode() {
	    return statusCode;
	}

	@Override
	public String getStatus() {
	    return status;
	}

	@Override
	public String getMessage() {
	    return message;
	}
	
	@Override
	public String getCreatedDate() {
		return null;
	}
	
	protected List<Record> getParsedRecords() {
		List<Record> toReturn = new ArrayList<>();
        try {
        	if(jsonObject.has("response_status")) {
        		if(jsonObject.getJSONObject("response_status").has("status_code")) {
        			int statusCode = jsonObject.getJSONObject("response_status").getInt("status_code");
        			// Code 2000 is success. The record gets the existing relationship's id only
        			// when the first message entry reads "Already relationship is available for
        			// the devices", ignoring case; any other message leaves the record empty.
        			if(statusCode == 2000) {
        				this.statusCode = statusCode;
        				this.status = jsonObject.getJSONObject("response_status").getString("status");
        				Record record = new Record(true);
        				if(jsonObject.getJSONObject("response_status").has("message")) {
            				JSONObject messageObj = jsonObject.getJSONObject("response_status").getJSONArray("message").getJSONObject(0);
        					String message = messageObj.getString("message");
        					if(message != null && !message.isEmpty() && "Already relationship is available for the devices".equalsIgnoreCase(message)) {
        						this.message = message;
        						record.setAttribute("id", jsonObject.getJSONObject("response_status").getLong("id"));
        					}
        				}
        				else {
        					// Without a message, the record holds both instance ids, plus the
        					// relationship id for every operation except delete.
        					record.setAttribute("source_instance_id", jsonObject.getJSONObject("response_status").getLong("source_instance_id"));
        					record.setAttribute("destination_instance_id", jsonObject.getJSONObject("response_status").getLong("destination_instance_id"));
        					if(!Operation.delete.toString().equalsIgnoreCase(operation)){
        						record.setAttribute("id", jsonObject.getJSONObject("response_status").getLong("id"));
        					}
        				}
        				toReturn.add(record);
        			}
        			else if(Operation.delete.toString().equals(operation)){
        				if(statusCode == 4000) {
        					if(jsonObject.getJSONObject("response_status").has("message")) {
        						this.statusCode = statusCode;
        						this.status = jsonObject.getJSONObject("response_status").getString("status");
        						JSONObject messageObj = jsonObject.getJSONObject("response_status").getJSONArray("message").getJSONObject(0);
        						String message = messageObj.getString("message");
        						if(message != null && !message.isEmpty()) {
        							this.message = messageObj.getString("message");
        						}
        					}
        				}
        			}
        		}
        	}
        }
        catch (JSONException e) {
        	 // A missing key or a wrong type stops parsing here, so any fields already set keep
        	 // their values and the list may be empty.
        	 logger.log(Level.SEVERE,"Error while parsing the JSON response for CIRelationship",e); //NO I18N
		}
		return toReturn;
	}

}
