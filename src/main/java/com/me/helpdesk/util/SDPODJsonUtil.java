/*
 * Converts org.json responses from the help desk REST API into Record objects, lists of Records,
 * maps and bimaps. getJSONResponseAsRecord and getJSONResponseAsRecordSDPV3 read the
 * response_status block and then flatten one level of a named response object into "outer#inner"
 * attributes. getJSONObjectAsRecord and getJSONAsRecordList instead use the recursive
 * getListOfRecords, which keeps the full nesting. The list and map builders copy a fixed set of
 * fields from each array element and return list_info.has_more_rows so callers can ask for the
 * next page. All methods are static with no shared state, and most catch and print JSONException,
 * so callers get partial or null results rather than an exception.
 */
package com.me.helpdesk.util;

import com.google.common.collect.HashBiMap;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static helpers; implementing HelpDeskConstants makes its nested key enums member types
 * here, though the code still qualifies them by the interface name.
 */
public class SDPODJsonUtil implements HelpDeskConstants {
    
    /**
     * Returns null when response_status or its status_code is missing, because the JSONException
     * is caught before the Record is built. Otherwise the Record's success flag reflects the
     * status code. Failed responses carry the first message's fields, and successful ones carry
     * the flattened responseKey object.
     */
    public static Record getJSONResponseAsRecord(String responseKey, JSONObject jsonObject) {
        Record record = null;
        try {
            JSONObject responseStatus = jsonObject.getJSONObject(HelpDeskConstants.SDPODJsonKeys.response_status.toString());
            int statusCode =  responseStatus.getInt(HelpDeskConstants.SDPODJsonKeys.status_code.toString());
            // Only exactly 2000 counts as success; for example, 2001 or 4000 builds a failed
            // Record.
            boolean recordSuccess = statusCode == 2000 ? true : false;
            record = new Record(recordSuccess);
            record.setAttribute("response_status#status", responseStatus.getString(HelpDeskConstants.SDPODJsonKeys.status.toString()));
           
            if (!recordSuccess) {
            	// Only the first message is read. If messages is absent or empty, the
            	// JSONException is caught below, and the Record from above is returned holding
            	// just success=false and the status.
            	JSONObject messages = responseStatus.getJSONArray("messages").getJSONObject(0);
            	Map<String, Object> messageAttributes = getKeyValuePairFromJSON(messages);
            	// The status is added to the message map as well, so it is among the attributes
            	// handed to setAttributes together with message fields such as the message's own
            	// status_code.
            	messageAttributes.put("response_status#status", responseStatus.getString(HelpDeskConstants.SDPODJsonKeys.status.toString()));
            	record.setAttributes(messageAttributes);
            	return record;
            }
            // status_code is stored only on success; failed Records expose the code through the
            // message attributes instead.
            record.setAttribute("status_code", statusCode);

            // A missing responseKey is not an error: the Record keeps only the status and
            // status_code attributes.
            if(jsonObject.has(responseKey)) {
                JSONObject response = jsonObject.getJSONObject(responseKey);
                Iterator iter = response.keys();
                while(iter.hasNext()) {
                    String key = (String)iter.next();
                    try
                    {
                        Object value=response.get(key);
                        // Flattens one level. For example, "requester":{"name":"A","id":"5"}
                        // becomes the attributes requester#name=A and requester#id=5, while an
                        // object nested deeper stays a JSONObject value.
                        if(value instanceof JSONObject) {
                            JSONObject valueObj = (JSONObject)value;
                            Iterator iter1 = valueObj.keys();
                            while(iter1.hasNext()) {
                                String innerKey = (String)iter1.next();
                                String newKey = new StringBuilder(key).append("#").append(innerKey).toString(); //No I18N
                                record.setAttribute(newKey, valueObj.get(innerKey));
                            }                            
                        }
                        else if(value instanceof JSONArray) {
                            // Each array element must be an object with string name and id; all
                            // other fields are dropped. If getString fails, the per-key catch
                            // below moves on to the next key.
                            JSONArray responseList = (JSONArray)value;
                            List<Record> recordList = new ArrayList();      //No I18N                  
                            for(int i = 0; i < responseList.length(); i++) {
                                JSONObject jsonObj = responseList.getJSONObject(i);
                                Record recordInner = new Record(true);
                                recordInner.setAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.name.toString()));
                                recordInner.setAttribute(HelpDeskConstants.SDPODJsonKeys.id.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.id.toString()));
                                recordList.add(recordInner);
                                // Set inside the loop, so an empty array never sets the key. If
                                // element 2 fails, the attribute already holds the list with
                                // elements 0 and 1.
                                record.setAttribute(key, recordList);
                            }
                        }
                        else {
                            record.setAttribute(key, value);
                        }
                    }
                    catch (JSONException e) {
                        // Caught per key, so one malformed key does not stop the remaining keys
                        // from being copied.
                        e.printStackTrace();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }
    
    /**
     * Appends one Record per element of the key array to the caller's list and returns
     * has_more_rows for paging. A missing list_info throws at the first line, so nothing is added
     * and false is returned. Each Record always has id, plus whichever optional fields are
     * present.
     */
    public static boolean getJSONResponseAsRecordList(List<Record> recordList, String key, JSONObject jsonObject)  {
    	boolean hasMoreRows = false;
        try {
        	JSONObject listInfo = jsonObject.getJSONObject(HelpDeskConstants.SDPODJsonKeys.list_info.toString());
            if(listInfo != null) {
                hasMoreRows = listInfo.getBoolean(HelpDeskConstants.SDPODJsonKeys.has_more_rows.toString());
            }
            JSONArray responseList = jsonObject.getJSONArray(key);
            int count = responseList.length();  
            for(int i = 0; i < count; i++) {
                JSONObject jsonObj = responseList.getJSONObject(i);
                Record record = new Record(true);
                // id is required. A missing id throws and ends the whole loop, leaving the Records
                // added before it in the caller's list.
                record.setAttribute(HelpDeskConstants.SDPODJsonKeys.id.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.id.toString()));
                if(jsonObj.has(HelpDeskConstants.SDPODJsonKeys.name.toString())) {
                	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.name.toString()));
                }  
                // identifier_value comes from the CI key set rather than SDPODJsonKeys.
                if(jsonObj.has(HelpDeskConstants.SDPODCIJsonKeys.identifier_value.toString())) {
                	record.setAttribute(HelpDeskConstants.SDPODCIJsonKeys.identifier_value.toString(), jsonObj.getString(HelpDeskConstants.SDPODCIJsonKeys.identifier_value.toString()));
                } 
                if(jsonObj.has(HelpDeskConstants.SDPODJsonKeys.response_status.toString())) {
                	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.response_status.toString(), jsonObj.get(HelpDeskConstants.SDPODJsonKeys.response_status.toString()));
                }
                if( jsonObj.has(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString())) {
                	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString()));
                } 
                // inherits becomes a nested Record with api_plural_name and name. A JSON null or a
                // missing inner key throws and ends the loop.
                if(jsonObj.has(HelpDeskConstants.SDPODJsonKeys.inherits.toString())) {
                	JSONObject inherits =  jsonObj.getJSONObject(HelpDeskConstants.SDPODJsonKeys.inherits.toString());
	            	Record innerObj = new Record(true);
	            	innerObj.setAttribute(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString(), inherits.get(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString()));
	            	innerObj.setAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString(), inherits.get(HelpDeskConstants.SDPODJsonKeys.name.toString()));
	            	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.inherits.toString(), innerObj);
                }  
                if(jsonObj.has(HelpDeskConstants.SDPODJsonKeys.is_enabled.toString())) {
                	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.is_enabled.toString(), jsonObj.get(HelpDeskConstants.SDPODJsonKeys.is_enabled.toString()));
                } 
                recordList.add(record);
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return hasMoreRows;
    }
    
    /**
     * Variant for V3 responses. When messages is present, the status code comes from the first
     * message; otherwise it comes from response_status itself. response_status#statusCode is set
     * to 200 for 2000 and to 404 for any other code. Returns null when neither response_status nor
     * responseKey is present.
     */
    public static Record getJSONResponseAsRecordSDPV3(String responseKey, JSONObject jsonObject) {
        Record record = null;
        try {
        	  // Default used when response_status is absent; it is not 2000, so it would read as
        	  // failure.
        	  int statusCode = 4000;
        	  if(jsonObject.has("response_status")) {
        		  JSONObject responseStatus = jsonObject.getJSONObject("response_status");
               
	              if(responseStatus.has("messages")) {
	            	  JSONObject message = responseStatus.getJSONArray("messages").getJSONObject(0);
	            	  statusCode = message.getInt("status_code");
	              } else {
	            	  statusCode = responseStatus.getInt("status_code");
	              }
	              
	              // The Record is only created here when response_status exists; for example, a
	              // message code of 4001 gives success=false and statusCode 404.
	              record = new Record(statusCode == 2000 ? true : false);//No I18N
	              record.setAttribute("response_status#statusCode", (statusCode == 2000 ? 200 : 404));//No I18N
	              record.setAttribute("response_status#status", responseStatus.getString("status"));//No I18N

              //Notes return only the response status
                if(responseKey.equals("request_note") || responseKey.equals("note")) {     //No I18N
                    
                    // For note keys the body is ignored and only the status Record is returned.
                    return record;
                }
        	  }
        	          
            if(jsonObject.has(responseKey)) {
            	// A fresh Record(true) replaces any status Record built above, so the returned
            	// Record carries only the response fields and reports success whatever the status
            	// code was.
            	record = new Record(true);
                JSONObject response = jsonObject.getJSONObject(responseKey);
                Iterator iter = response.keys();
                while(iter.hasNext()) {
                    String key = (String)iter.next();
                    try
                    {
                        Object value=response.get(key);
                        // Same one-level "outer#inner" flattening as getJSONResponseAsRecord.
                        if(value instanceof JSONObject) {
                            JSONObject valueObj = (JSONObject)value;
                            Iterator iter1 = valueObj.keys();
                            while(iter1.hasNext()) {
                                String innerKey = (String)iter1.next();
                                String newKey = new StringBuilder(key).append("#").append(innerKey).toString(); //No I18N
                                record.setAttribute(newKey, valueObj.get(innerKey));
                            }                            
                        }
                        else if(value instanceof JSONArray) {
                            // As above, each element needs string name and id, and an empty array
                            // leaves the key unset.
                            JSONArray responseList = (JSONArray)value;
                            List<Record> recordList = new ArrayList();      //No I18N                  
                            for(int i = 0; i < responseList.length(); i++) {
                                JSONObject jsonObj = responseList.getJSONObject(i);
                                Record recordInner = new Record(true);
                                recordInner.setAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.name.toString()));
                                recordInner.setAttribute(HelpDeskConstants.SDPODJsonKeys.id.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.id.toString()));
                                recordList.add(recordInner);
                                record.setAttribute(key, recordList);
                            }
                        }
                        else {
                            record.setAttribute(key, value);
                        }
                    }
                    catch (JSONException e) {
                        // Per-key catch; a failure loses only that key.
                        e.printStackTrace();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }
    
    
    /**
     * When the key is present, returns the full recursive conversion of its object; when it is
     * absent, returns an empty Record(false). If the value is not an object, the exception is
     * caught and the empty Record(true) created just before is returned.
     */
    public static Record getJSONObjectAsRecord(String responseKey, JSONObject jsonObject) {
        Record record = null;
        try {
            if(jsonObject.has(responseKey)) {           
                record = new Record(true);
                JSONObject response = jsonObject.getJSONObject(responseKey);
                return getListOfRecords(response);
            }            
            else {
                record = new Record(false);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }
    
    /**
     * Recursively converts an object. Nested objects become Records, arrays become List<Record>,
     * and scalars, including JSONObject.NULL, are stored as they are. String array elements are
     * wrapped in their own Record under the array's key; for example, "tags":["a","b"] gives two
     * Records with tags=a and tags=b. Numbers, booleans and nested arrays inside arrays are
     * skipped. JSONException propagates to the caller.
     */
    public static Record getListOfRecords(JSONObject jsonObject) throws JSONException {
        Record record = new Record(true);
        Iterator iter1 = jsonObject.keys();
        while(iter1.hasNext()) {
            String key = (String)iter1.next();
            Object value = jsonObject.get(key);
            if(value instanceof JSONObject) {
                record.setAttribute(key, getListOfRecords((JSONObject)value));
            }
            else if(value instanceof JSONArray) {
                JSONArray responseList = (JSONArray)value;
                List<Record> recordList = new ArrayList();      //No I18N                  
                for(int i = 0; i < responseList.length(); i++) {
                    Object val = responseList.get(i);
                    if(val instanceof JSONObject) {
                        recordList.add(getListOfRecords(responseList.getJSONObject(i)));
                    }
                    else if(val instanceof String) { 
                        Record innerRecord = new Record(true);
                    	innerRecord.setAttribute(key, val);
                    	recordList.add(innerRecord);

                    }
                }
                // Unlike the flattening methods, this sets the key even for an empty array, giving
                // an empty list.
                record.setAttribute(key, recordList);
            }
            else {
                record.setAttribute(key, value);
            }
        }
        return record;
    }
    
    /**
     * Converts each element of the key array in full through getListOfRecords. A missing key
     * yields an empty list, and any exception stops the loop, returning the elements converted so
     * far.
     */
    public static List<Record> getJSONAsRecordList(String key, JSONObject jsonObject){
        List<Record> recordList = new ArrayList();
        try {           
            JSONArray responseList = jsonObject.getJSONArray(key);
            int count = responseList.length();  
            for(int i = 0; i < count; i++) {
                JSONObject jsonObj = responseList.getJSONObject(i);
                recordList.add(getListOfRecords(jsonObj));
            }
        }
        catch ( Exception e) {
            e.printStackTrace();
        }
        return recordList;
    }
    
    
    /**
     * Fills the caller's map, keyed by each element's uniqueKeyForMap value, and returns
     * has_more_rows. list_info with row_count and has_more_rows is required; without them nothing
     * is added and false is returned.
     */
    public static boolean getJSONResponseAsRecordMap(Map<String, Record> recordMap, String keyToSearch, String uniqueKeyForMap, JSONObject jsonObject)  {
    	boolean hasMoreRows = false;
        try {
        	JSONObject listInfo = jsonObject.getJSONObject(HelpDeskConstants.SDPODJsonKeys.list_info.toString());
        	int count = listInfo.getInt(HelpDeskConstants.SDPODJsonKeys.row_count.toString());
        	hasMoreRows = listInfo.getBoolean(HelpDeskConstants.SDPODJsonKeys.has_more_rows.toString());
            JSONArray responseList = jsonObject.getJSONArray(keyToSearch);
            // Runs to list_info.row_count rather than the array length. If the array holds fewer
            // elements, getJSONObject throws at the first missing index, and the catch keeps the
            // earlier entries.
            for(int i = 0; i < count; i++) {
                JSONObject jsonObj = responseList.getJSONObject(i);  
                Record record = new Record(true);
                // name and id are both required strings here; if either is missing, the rest of
                // the page is skipped.
                record.setAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.name.toString()));
                record.setAttribute(HelpDeskConstants.SDPODJsonKeys.id.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.id.toString()));
                if( jsonObj.has(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString())) {
                	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString()));
                } 
                // A JSON null inherits is skipped here. When inherits is present, its id is copied
                // as well as api_plural_name and name.
                if( jsonObj.has(HelpDeskConstants.SDPODJsonKeys.inherits.toString()) && !jsonObj.isNull(HelpDeskConstants.SDPODJsonKeys.inherits.toString())) {
                	JSONObject inherits =  jsonObj.getJSONObject(HelpDeskConstants.SDPODJsonKeys.inherits.toString());
	            	Record innerObj = new Record(true);
	            	innerObj.setAttribute(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString(), inherits.get(HelpDeskConstants.SDPODJsonKeys.api_plural_name.toString()));
	            	innerObj.setAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString(), inherits.get(HelpDeskConstants.SDPODJsonKeys.name.toString()));
	            	innerObj.setAttribute(HelpDeskConstants.SDPODJsonKeys.id.toString(), inherits.get(HelpDeskConstants.SDPODJsonKeys.id.toString()));
	            	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.inherits.toString(), innerObj);
                }            
                // ci_type is copied only when it is an object, and only its name is kept; string
                // values are ignored.
                if( jsonObj.has(HelpDeskConstants.SDPODJsonKeys.ci_type.toString()) && jsonObj.get(HelpDeskConstants.SDPODJsonKeys.ci_type.toString()) instanceof JSONObject) {
                	Record innerObj = new Record(true);
                	innerObj.setAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString(), jsonObj.getJSONObject(HelpDeskConstants.SDPODJsonKeys.ci_type.toString()).get(HelpDeskConstants.SDPODJsonKeys.name.toString()));
                	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.ci_type.toString(), innerObj);
                }
                if( jsonObj.has(HelpDeskConstants.SDPODJsonKeys.department_type.toString())) {
                	record.setAttribute(HelpDeskConstants.SDPODJsonKeys.department_type.toString(), jsonObj.getString(HelpDeskConstants.SDPODJsonKeys.department_type.toString()));
                } 
                // uniqueKeyForMap must name a string field. When two elements share a value, the
                // later Record replaces the earlier one.
                recordMap.put(jsonObj.getString(uniqueKeyForMap), record);
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return hasMoreRows;
    }
    
    
    /**
     * Keeps keys in their original case.
     */
    public static Map<Object, Object> getBiMapFromJSONArray(String key1, String key2, String keyToSearch, JSONObject jsonObject) {
    	return getBiMapFromJSONArray(key1, key2, keyToSearch, jsonObject, false);
	}
    
    /**
     * Builds a two-way map from key1 values to key2 values for each element of the keyToSearch
     * array. HashBiMap rejects a value already bound to a different key with
     * IllegalArgumentException; that exception is caught here, so the map stops at the entries
     * added before it.
     */
    public static Map<Object, Object> getBiMapFromJSONArray(String key1, String key2, String keyToSearch, JSONObject jsonObject, boolean convertKeysToLowerCase) {
        HashBiMap map = HashBiMap.create();
        try {  
            JSONArray responseList = jsonObject.getJSONArray(keyToSearch);
            int size = responseList.length();  
            for(int i = 0; i < size; i++) {
                JSONObject jsonObj = responseList.getJSONObject(i);
                // Only the key side is lowercased; for example, "High" becomes "high". "High" and
                // "high" then share one key, so the later element's value replaces the earlier
                // one.
                map.put(convertKeysToLowerCase? jsonObj.get(key1).toString().toLowerCase() : jsonObj.get(key1), jsonObj.get(key2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    
    
    /**
     * Reads one level only. Arrays become Lists of their raw elements, so objects inside them stay
     * JSONObjects, and nested objects and JSON nulls are stored unchanged.
     */
    public static Map<String, Object> getKeyValuePairFromJSON(JSONObject jsonObject) throws JSONException {
    	Map<String, Object> map = new HashMap();
    	Iterator itr = jsonObject.keys();
    	while(itr.hasNext()) {
    		String key = (String)itr.next();
    		Object value = jsonObject.get(key);
    		if(value instanceof JSONArray) {
    			JSONArray jsonArray = (JSONArray)value;
    			List<Object> list = new ArrayList();
    			for(int i = 0; i < jsonArray.length(); i++) {
    				list.add(jsonArray.get(i));
    			}
    			map.put(key, list);
    		}
    		else {
    			map.put(key, value);
    		}
    	}
    	return map;
    }
    
    /**
     * Walks request_template, then layouts, then the layout named technician_layout, then its
     * sections and fields, collecting the names of fields marked mandatory into mandatory_fields.
     * The attribute is set only after the whole walk; any JSONException leaves the Record without
     * it.
     */
    public static Record getMandatoryFieldsFromTemplate(JSONObject jsonObject){
    	Record record = new Record(true);
    	try {
			jsonObject = jsonObject.getJSONObject(HelpDeskConstants.AdminOperation.request_template.toString());
			
			List<String> mandatoryFieldNames = new ArrayList<String>();
			
			JSONArray layouts = jsonObject.getJSONArray("layouts");
			for(int i = 0; i < layouts.length(); i++) {
				JSONObject layout = layouts.getJSONObject(i);
				// Every layout with this name contributes, and repeated field names are kept as
				// duplicates.
				if("technician_layout".equals(layout.getString(HelpDeskConstants.SDPODJsonKeys.name.toString()))) {
					
					JSONArray sections = layout.getJSONArray("sections");
					for(int j =0; j < sections.length(); j++) {
						JSONObject section = sections.getJSONObject(j);
						JSONArray fields = section.getJSONArray("fields");
						for(int k = 0; k < fields.length(); k++) {
							
							JSONObject field = fields.getJSONObject(k);						
							// A field with no mandatory flag counts as optional.
							if(field.optBoolean("mandatory", false) == true) {
								mandatoryFieldNames.add(field.getString("name"));
							}
						}
					}
				}
			}
			record.setAttribute("mandatory_fields", mandatoryFieldNames);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return record;
	}
}
