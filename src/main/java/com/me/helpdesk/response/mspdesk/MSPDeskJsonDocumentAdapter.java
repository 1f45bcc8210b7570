/*
 * Wraps a help-desk reply given as JSON text in a HelpDeskResponse. The four-argument constructor
 * passes the text, with the request, module and operation, to a RecordParser from
 * MspDeskResponseRecordParserFactory, then copies that parser's status code, status, message,
 * created date and records into fields. The getters only read those fields. The request body,
 * response body and endpoint URL stay null until their setters are called. The other public
 * constructor takes the same values in a different order and delegates, so both end in the same
 * parse.
 */
package com.me.helpdesk.response.mspdesk;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.mspdesk.MspDeskResponseRecordParserFactory;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MSPDeskJsonDocumentAdapter implements HelpDeskResponse {

	/**
	 * Stays 0 when no JSON was given or parsing threw before it was copied; otherwise it holds the
	 * code the parser reported.
	 */
	int                     statusCode;
	String                  status;
	String                  message;
	String                  createdDate;
	NodeList                temp;
	HelpDeskConstants.Modules  module;
	String                  operation;
	List<Record>            records;
	String                  responseBody;
	String                  requestBody;
	String                  endpointUrl;
	HelpDeskRequest         request;
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Response [statusCode=").append(statusCode).append(",\n status=").append(status).append(",\n message=").append(message).append(",\n createdDate=").append(createdDate)
				.append(",\n module=").append(module).append(",\n operation=")
				.append(operation).append(",\n records=").append(records).append("]");
		return builder.toString();
	}

	/**
	 * Only reorders its arguments and delegates to the four-argument constructor, so both public
	 * constructors produce the same state.
	 */
	public MSPDeskJsonDocumentAdapter(HelpDeskRequest request, String json, HelpDeskConstants.Modules module, String operation) {
		this(json,module, operation,request);
	}

	private MSPDeskJsonDocumentAdapter(HelpDeskRequest request, Element element, HelpDeskConstants.Modules module, String operation) {
	}

	public MSPDeskJsonDocumentAdapter(String jsonElement, HelpDeskConstants.Modules module, String operation,HelpDeskRequest request) {
		// Module, operation and request are stored before the try, so the getters still return
		// them when json is null or parsing fails.
		this.module = module;
		this.operation = operation;
		this.request=request;
		// Any parsing exception is printed, and status and message then tell the failure. A
		// null response leaves statusCode at 0 and the other parsed fields null.
		try{
			if (jsonElement != null) {
				RecordParser recordParser = MspDeskResponseRecordParserFactory.getRecordParser(request, module, operation, jsonElement);
				// Values are copied one by one, so if a later getter throws, those already copied
				// keep their values while the catch below overwrites status and message.
				this.statusCode = recordParser.getStatusCode();
				this.status = recordParser.getStatus();
				this.message = recordParser.getMessage();
				this.createdDate = recordParser.getCreatedDate();
				this.records = recordParser.getRecords();
			}
		}catch (Exception e) {
			e.printStackTrace();
			this.status = "Failure";
			this.message = e.toString();
		}
	}

	public HelpDeskRequest getRequest() {
		return request;
	}

	public void setRequest(HelpDeskRequest request) {
		this.request = request;
	}

	public String getMessage(){
		return message;
	}

	public Element getResponseJson(){
		return null;
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public String getStatus() {
		return status;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public List<Record> getRecords() {
		return records;
	}

	public String getOperation() {
		return this.operation;
	}

	public HelpDeskConstants.Modules getModule() {
		return this.module;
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
	public String getEndpointUrl() {
		return endpointUrl;
	}

	/**
	 * The constructor never sets these three fields; the caller fills them in after construction,
	 * and until then the getters return null.
	 */
	@Override
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	@Override
	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	@Override
	public void setEndpointUrl(String requestURL) {
		this.endpointUrl = requestURL;
	}


}
