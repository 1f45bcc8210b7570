/*
 * Adapts an SDPOD JSON response into the status code, status, message, records and created date
 * held by JsonDocumentAdapter. The constructor parses the body and gets a parser through
 * getRecordParser. CMDB modules and the listed admin operations then take the HTTP code and parse
 * error bodies from response_status. Other modules copy every field from the parser. Request body,
 * response body and endpoint URL are plain holders set after construction.
 */
package com.me.helpdesk.response.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.JsonDocumentAdapter;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.sdpod.SDPODResponseRecordParserFactory;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SDPODJsonDocumentAdapter extends JsonDocumentAdapter {

	String requestBody;
	
	String responseBody;
	
	String endpointUrl;
	
	private static Logger logger = Logger.getLogger("CMDB");
	
	/**
	 * Modules whose status code comes from the HTTP response rather than from the parser.
	 */
	static List<HelpDeskConstants.Modules> cmdb = new ArrayList<HelpDeskConstants.Modules>(){{add(HelpDeskConstants.Modules.CI);add(HelpDeskConstants.Modules.CI_TYPE);add(HelpDeskConstants.Modules.CI_RELATIONSHIP);}};
	/**
	 * Admin operations handled like the CMDB modules, matched by operation name rather than by
	 * module.
	 */
	static List<String> adminOperationList = new ArrayList<String>(){{add(HelpDeskConstants.AdminOperation.get_integrations.toString());add(HelpDeskConstants.AdminOperation.enable_integration.toString());}};

	/**
	 * Any failure, such as invalid JSON or a null parser, is logged and told by status and message;
	 * the fields not filled yet keep their defaults.
	 */
	public SDPODJsonDocumentAdapter(HelpDeskRequest request,Integer respCode, String json, HelpDeskConstants.Modules module,String operation) {
		try {

			this.module = module;
			this.operation = operation;

			JSONObject jsonObject = new JSONObject(json);

			// The parser is fetched before branching. A null parser fails only on a branch that
			// calls it, and the error branch never does.
			RecordParser recordParser = getRecordParser(jsonObject);
			
			if(cmdb.contains(module) || adminOperationList.contains(operation)) {
				statusCode = respCode;
				// A 400 on a CI delete counts as a normal response and keeps the parser's records.
				// For example, respCode 400 with operation delete and module CI sets the flag, but
				// the same 400 on CI_TYPE goes to parseError.
				boolean badResponseForCiDelete= respCode==400 && HelpDeskConstants.Operation.delete.toString().equals(operation) && HelpDeskConstants.Modules.CI.toString().equals(module.toString());
				// The range is 400 to 500, both ends included, so 503 or 302 still takes the
				// parser's records. On this path status, message and created date are never set.
				if(!badResponseForCiDelete && respCode>=400 && respCode<=500) {
					this.records = parseError(jsonObject);
				}else {
					this.records = recordParser.getRecords();
				}
			}else {
				// The non-CMDB path copies all five fields from the parser.
				statusCode = recordParser.getStatusCode();
				status = recordParser.getStatus();
				message = recordParser.getMessage();
				this.records = recordParser.getRecords();
				createdDate = recordParser.getCreatedDate();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while parsing response object - ",e);
			status = "Failure";
			message = e.toString();
		}
	}
	
	@Override
	public RecordParser getRecordParser(JSONObject jsonObject) {
		RecordParser recordParser = null;
		try{
			recordParser = SDPODResponseRecordParserFactory.getRecordParser(module, operation, jsonObject);
		} catch (HelpDeskException e) {
			logger.log(Level.SEVERE, "Error while obtaining parser for SDPOD response - ",e);
		}	
		return recordParser;
	}
	
	/**
	 * Reads response_status.messages[0] as one record and, if that fails in the way checked below,
	 * retries with response_status[0].messages[0]. The list is created before each attempt, so a
	 * failed parse returns it empty rather than null.
	 */
	private List<Record> parseError(JSONObject jsonObj){
		
		List<Record> errorData = null;
		try {
			errorData = new ArrayList<Record>();
			errorData.add(SDPODJsonUtil.getListOfRecords(jsonObj
					.getJSONObject(HelpDeskConstants.SDPODJsonKeys.response_status.toString())
					.getJSONArray(HelpDeskConstants.SDPODJsonKeys.messages.toString())
					.getJSONObject(0)));
		} catch (JSONException e) {
			e.printStackTrace();
			// response_status may also come as an array
			if(e.getMessage().contains("not a JSONObject")){
				try {
					errorData = new ArrayList<Record>();
					errorData.add(SDPODJsonUtil.getListOfRecords(jsonObj
							.getJSONArray(HelpDeskConstants.SDPODJsonKeys.response_status.toString())
							.getJSONObject(0)
							.getJSONArray(HelpDeskConstants.SDPODJsonKeys.messages.toString())
							.getJSONObject(0)));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			}
		}
	
		return errorData; 

	}

	@Override
	public String getRequestBody() {
		return requestBody;
	}

	@Override
	public String getResponseBody() {
		return responseBody;
	}

	@Override
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	@Override
	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	@Override
	public String getEndpointUrl() {
		return endpointUrl;
	}

	@Override
	public void setEndpointUrl(String requestURL) {
		this.endpointUrl = requestURL;
	}
	

}
