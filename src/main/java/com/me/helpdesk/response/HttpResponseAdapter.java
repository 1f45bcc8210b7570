/*
 * Holds a help desk response as plain fields and hands them out through the HelpDeskResponse
 * getters. Only the request body, response body and endpoint URL have setters; the other fields
 * have no way in from outside the class. toString lists the state fields but not those three.
 */
package com.me.helpdesk.response;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;

import java.util.List;

import org.w3c.dom.NodeList;

public class HttpResponseAdapter implements HelpDeskResponse {

	HelpDeskConstants.Modules module;
	String operation;

	int statusCode;
	String status;
	String message;
	String createdDate;

	NodeList temp;
	/**
	 * records starts as null, so getRecords returns null until it is assigned.
	 */
	List<Record> records = null;
	String requestBody;
	String responseBody;
	String endpointUrl;

	/**
	 * This is the only constructor and it is private, so no code outside this class can create an
	 * instance with new.
	 */
	private HttpResponseAdapter(){

	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getStatus() {
		return status;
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


	/**
	 * Unset fields print as null, and records is printed through the list's own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpResponseAdapter [module=");
		builder.append(module);
		builder.append(", operation=");
		builder.append(operation);
		builder.append(", statusCode=");
		builder.append(statusCode);
		builder.append(", status=");
		builder.append(status);
		builder.append(", message=");
		builder.append(message);
		builder.append(", createdDate=");
		builder.append(createdDate);
		builder.append(", temp=");
		builder.append(temp);
		builder.append(", records=");
		builder.append(records);
		builder.append("]");
		return builder.toString();
	}
}
