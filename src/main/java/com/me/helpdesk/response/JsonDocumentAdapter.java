/*
 * Base for JSON-backed responses: it keeps the parsed status code, status, message, created date,
 * module, operation and records in protected fields that subclasses fill, and serves them through
 * the HelpDeskResponse getters. Subclasses must supply a RecordParser for a response JSONObject
 * and own the storage of request body, response body and endpoint URL, since those accessors are
 * left abstract.
 */
package com.me.helpdesk.response;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.NodeList;

public abstract class JsonDocumentAdapter implements HelpDeskResponse {

	protected int statusCode;
	protected String status;
	protected String message;
	protected String createdDate;
	protected NodeList temp;
	protected HelpDeskConstants.Modules module;
	protected String operation;
	protected List<Record> records;

	/**
	 * Each field after the first starts on its own line; records prints through the list's
	 * toString, so an unset list shows as null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Response [statusCode=");
		builder.append(statusCode);
		builder.append(",\n status=");
		builder.append(status);
		builder.append(",\n message=");
		builder.append(message);
		builder.append(",\n createdDate=");
		builder.append(createdDate);
		builder.append(",\n module=");
		builder.append(module);
		builder.append(",\n operation=");
		builder.append(operation);
		builder.append(",\n records=");
		builder.append(records);
		builder.append("]");
		return builder.toString();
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
		return createdDate;
	}

	@Override
	public List<Record> getRecords() {
		return records;
	}

	@Override
	public String getOperation() {
		return operation;
	}

	@Override
	public HelpDeskConstants.Modules getModule() {
		return module;
	}

	/**
	 * Subclasses decide which parser reads a given response JSON; nothing in this class calls it.
	 */
	public abstract RecordParser getRecordParser(JSONObject responseJson);

	@Override
	public abstract String getRequestBody();

	@Override
	public abstract String getResponseBody();

	@Override
	public abstract void setRequestBody(String requestBody) ;

	@Override
	public abstract void setResponseBody(String responseBody) ;

	@Override
	public abstract String getEndpointUrl();

	@Override
	public abstract void setEndpointUrl(String requestURL);

}
