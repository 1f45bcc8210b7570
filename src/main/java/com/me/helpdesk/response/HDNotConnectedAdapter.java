/*
 * Serves as the response when the help desk could not be reached, carrying module and operation
 * plus a status code and message that default to the UNABLE_TO_CONNECT constants unless the
 * four-argument constructor overrides them. It holds no parsed data: records and the XML and JSON
 * element getters return null, and request body, response body and endpoint URL are whatever the
 * setters last stored.
 */
package com.me.helpdesk.response;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class HDNotConnectedAdapter implements HelpDeskResponse, HelpDeskConstants {

	Modules module;
	String operation;

	int statusCode = UNABLE_TO_CONNECT;
	String message = UNABLE_TO_CONNECT_MSG;

	String requestBody;
	String responseBody;
	String endpointUrl;

	private HDNotConnectedAdapter(){

	}

	public HDNotConnectedAdapter(Modules module, String operation){
		this.module = module;
		this.operation = operation;
	}

	public HDNotConnectedAdapter(Modules module, String operation, int statusCode, String message){
		this(module, operation);
		this.statusCode = statusCode;
		this.message = message;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Status stays the unable-to-connect message even when a custom message was passed to the
	 * constructor.
	 */
	@Override
	public String getStatus() {
		return UNABLE_TO_CONNECT_MSG;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * The date is built from the clock at each call, so two calls can return different values.
	 */
	@Override
	public String getCreatedDate() {
		return new Date(System.currentTimeMillis()).toString();
	}

	@Override
	public List<Record> getRecords() {
		return null;
	}

	public Element getResponseXML(){
		return null;
	}

	public Element getResponseJson() {
		return null;
	}

	@Override
	public String getOperation() {
		return operation;
	}

	@Override
	public Modules getModule() {
		return module;
	}

	@Override
	public String getRequestBody() {
		return requestBody;
	}

	@Override
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	@Override
	public String getResponseBody() {
		return this.responseBody;
	}

	@Override
	public String getEndpointUrl() {
		return endpointUrl;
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
