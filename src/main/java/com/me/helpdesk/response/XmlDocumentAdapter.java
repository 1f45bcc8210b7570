package com.me.helpdesk.response;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.ResponseRecordParserFactory;
import com.me.helpdesk.util.HelpDeskXmlUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML reply whose parsed fields are filled once in the constructor. The bodies and endpoint are
 * set afterwards through the setters.
 */
public class XmlDocumentAdapter implements HelpDeskResponse {

	int statusCode;
	String status;
	String message;
	String createdDate;
	NodeList temp;
	HelpDeskConstants.Modules module;
	String operation;
	List<Record> records;
	String requestBody;
	String responseBody;
	String endpointUrl;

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

	private XmlDocumentAdapter(){

	}

	/**
	 * Top level wrapper class for responses in Xml format
	 * @param request : request from which the response is fetched
	 * @param xml : response in Xml format
	 * @param module : module in which the operation is performed
	 * @param operation : operation which is performed
	 * @see #XmlDocumentAdapter(Element, HelpDeskConstants.Modules, String)
	 */
	public XmlDocumentAdapter(HelpDeskRequest request, String xml, HelpDeskConstants.Modules module, String operation){
		// The string is turned into a DOM first. If that gives null, all parsed fields keep their
		// defaults.
		this(HelpDeskXmlUtil.stringToDom(xml), module, operation);
	}

	/**
	 * Top level wrapper class for responses in Xml format
	 * @param xmlDocument : xmlDocument of the response
	 * @param module : module in which the operation is performed
	 * @param operation : operation which is performed 
	 * @see HelpDeskConstants.Modules
	 */
	public XmlDocumentAdapter(Element xmlDocument, HelpDeskConstants.Modules module, String operation){
		this.module = module;
		this.operation = operation;
		RecordParser recordParser;
		// An exception stops filling midway: what is not filled yet stays null, and status and
		// message then tell the failure. Nothing is rethrown.
		try {
			// With a null document, statusCode stays 0 and the other parsed fields stay null, and
			// no exception is raised.
			if(xmlDocument != null)
			{
				// The parser is chosen by module and operation, so a new pair needs a matching
				// parser in the factory.
				recordParser = ResponseRecordParserFactory.getRecordParser(module, operation, xmlDocument);
				statusCode = recordParser.getStatusCode();
				status = recordParser.getStatus();
				message = recordParser.getMessage();
				createdDate = recordParser.getCreatedDate();
				records = recordParser.getRecords();	
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = "Failure";
			message = e.toString();
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * @return always null for Xml responses
	 */
	public Element getResponseJson() {
		return null;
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
}
