package com.me.helpdesk.response;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;

import java.util.List;

/**
 * Common view of a reply, whether parsed from XML, parsed from JSON or built without a connection.
 * In the implementations here, the request body, response body and endpoint are null until their
 * setters are called.
 */
public interface HelpDeskResponse {

	/**
	 * @return http status code of the response. Eg: 200(OK), 401(Unauthorized)
	 */
	int getStatusCode();

	/**
	 * @return status of the request, for those modules which expose it.
	 */
	String getStatus();

	/**
	 * @return message which is used to describe the response message. This message contains 
	 * more data in case of error situations or in success situations
	 */
	String getMessage();

	/**
	 * @return created date of the response
	 */
	String getCreatedDate();

	/**
	 * @return list of records that are processed and converted as result of executing the request. 
	 */
	List<Record> getRecords();

	/**
	 * @return operation under which request is processed as String variable.
	 */
	String getOperation();

	/**
	 * @return module under which operation is processed as a Modules enum object
	 * @see HelpDeskConstants.Modules
	 */
	HelpDeskConstants.Modules getModule();

	/**
	 * @return request body with which the request is sent 
	 */
	String getRequestBody();

	/**
	 * @return response body received in response for the sent request 
	 */
	String getResponseBody();

	/**
	 * @return endpoint Url to which request is sent 
	 */
	String getEndpointUrl();

	/**
	 * @param requestBody : getRequestBody returns this value 
	 */
	void setRequestBody(String requestBody);

	/**
	 * @param responseBody : getResponseBody returns this value 
	 */
	void setResponseBody(String responseBody);

	/**
	 * @param requestURL : getEndpointUrl returns this value
	 */
	void setEndpointUrl(String requestURL);

}
