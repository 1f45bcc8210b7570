/*
 * Adapts a ServiceNow JSON response into JsonDocumentAdapter fields. A 204 sets only the status
 * code and skips parsing. Otherwise the body is parsed and a parser comes from
 * ServiceNowResponseRecordParserFactory. CI, CI type and CI relationship modules take the HTTP
 * code as status code and turn 400 and 403 bodies into an error record, while other modules take
 * the code from the parser. Each path that parses then copies status, message and created date
 * from the parser.
 */
package com.me.helpdesk.response.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.JsonDocumentAdapter;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.servicenow.ServiceNowResponseRecordParserFactory;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNowJsonDocumentAdapter extends JsonDocumentAdapter {

	private static Logger logger = Logger.getLogger("CMDB");

	String responseBody;
	String requestBody;
	String endpointUrl;
	/**
	 * Modules whose status code is the HTTP code rather than the parser's value.
	 */
	static List<HelpDeskConstants.Modules> cmdbModules = new ArrayList<HelpDeskConstants.Modules>() {{
		add(HelpDeskConstants.Modules.CI);
		add(HelpDeskConstants.Modules.CI_TYPE);
		add(HelpDeskConstants.Modules.CI_RELATIONSHIP);
	}};

	public ServiceNowJsonDocumentAdapter(HelpDeskRequest request, Integer respCode,String json, HelpDeskConstants.Modules module, String operation) {
		// respCode is unboxed in the comparisons, so a null value throws a NullPointerException
		// that the catch below reports.
		try {

			this.module = module;
			this.operation = operation;
			// a successful delete (CI, relationship or incident) returns no body
			if(respCode==204) {
				statusCode = respCode;
			}else {
				JSONObject jsonObject = new JSONObject(json);
				RecordParser recordParser = getRecordParser(jsonObject);
				if(cmdbModules.contains(module)) {
					statusCode = respCode;
					// Only 400 and 403 are treated as errors here. For example, a 404 or 500 on a
					// CI module still returns the parser's records.
					if(respCode==400 || respCode==403) {
						records = this.parseError(jsonObject);
					}else {
						records = recordParser.getRecords();	
					}				
				}else {
					statusCode = recordParser.getStatusCode();
					records = recordParser.getRecords();
				}
				// Status and message come from the parser even on the error path, so a parser that
				// reads the error body, such as the CI relationship one, fills them alongside the
				// raw error record.
				status = recordParser.getStatus();
				message = recordParser.getMessage();
				createdDate = recordParser.getCreatedDate();
			}
		} catch (Exception e) {
			// Any failure, including a null parser from getRecordParser, is logged and told by
			// status and message; the remaining fields stay unset.
			logger.log(Level.SEVERE,"Error while parsing response object - ", e);
			status = "Failure";
			message = e.toString();
		}
	}

	/**
	 * Reads the module and operation fields, so it must run after the constructor sets them. A
	 * HelpDeskException is logged, and null is returned.
	 */
	@Override
	public RecordParser getRecordParser(JSONObject jsonObject) {
		RecordParser recordParser = null;
		try {
			recordParser = ServiceNowResponseRecordParserFactory
					.getRecordParser(module, operation, jsonObject);
		} catch (HelpDeskException e) {
			logger.log(Level.SEVERE,
					"Error while getting parser for Servicenow response object - ",
					e);
		}
		return recordParser;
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
	
	/**
	 * Wraps the whole response object as one record without looking inside it for a message. A
	 * JSONException leaves the list empty.
	 */
	private List<Record> parseError(JSONObject jsonObj) {

		List<Record> errorData = null;
		try {
			errorData = new ArrayList<Record>();
			errorData.add(SDPODJsonUtil.getListOfRecords(jsonObj));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return errorData;

	}

}
