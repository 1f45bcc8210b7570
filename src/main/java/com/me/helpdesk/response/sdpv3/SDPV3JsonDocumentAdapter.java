/*
 * Adapts an SDPV3 JSON response. The body is parsed, a parser comes from
 * SDPV3ResponseRecordParserFactory, and status code, status, message, created date and records are
 * all copied from that parser. Request body, response body and endpoint URL are simple holders
 * filled in after construction.
 */
package com.me.helpdesk.response.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.JsonDocumentAdapter;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.sdpv3.SDPV3ResponseRecordParserFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPV3JsonDocumentAdapter extends JsonDocumentAdapter {

	String requestBody;
	
	String responseBody;
	
	String endpointUrl;
	
	/**
	 * Logger.getLogger returns the same logger for the same name, so this adapter logs to the same
	 * "CMDB" logger as the other adapters.
	 */
	private static Logger logger = Logger.getLogger("CMDB");

	/**
	 * No HTTP code is taken, so every status field comes from the parser. Any failure, including a
	 * null parser, is printed and sets status to Failure and message to the exception.
	 */
	public SDPV3JsonDocumentAdapter(HelpDeskRequest request,String json, HelpDeskConstants.Modules module,String operation) {
		try {

			this.module = module;
			this.operation = operation;

			JSONObject jsonObject = new JSONObject(json);

			RecordParser recordParser = getRecordParser(jsonObject);
			statusCode = recordParser.getStatusCode();
			status = recordParser.getStatus();
			message = recordParser.getMessage();
			createdDate = recordParser.getCreatedDate();
			
			// Records are read last. If getRecords throws, the status fields set above are already
			// in place until the handler overwrites status and message.
			this.records = recordParser.getRecords();
			
		} catch (Exception e) {
			e.printStackTrace();
			status = "Failure";
			message = e.toString();
		}
	}
	
	/**
	 * Uses the module and operation fields, so it must run after the constructor assigns them. A
	 * HelpDeskException from the factory is logged, and null is returned.
	 */
	@Override
	public RecordParser getRecordParser(JSONObject jsonObject) {
		RecordParser recordParser = null;
		try{
			recordParser = SDPV3ResponseRecordParserFactory.getRecordParser(module, operation, jsonObject);
		} catch (HelpDeskException e) {
			logger.log(Level.SEVERE, "Error while getting parser for Servicenow response object - ",e);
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
}
