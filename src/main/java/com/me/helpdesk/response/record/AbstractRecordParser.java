/*
 * Base for help-desk response parsers that read either an XML DOM element or a JSON string and
 * expose status code, status, message, created date and records through RecordParser. The
 * five-argument constructor does all the work. With a root element and an operation accepted by
 * HelpDeskUtil.stringValidate, it reads tags under the response element; otherwise it requires
 * non-empty JSON and reads operation.result and operation.details. Either branch calls a subclass
 * getParsedRecords overload while rootElement or jsonString is still set, then clears that field,
 * so subclasses must parse during construction. Any failure inside either branch is rethrown as
 * HelpDeskException.
 */
package com.me.helpdesk.response.record;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.util.HelpDeskUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public abstract class AbstractRecordParser implements RecordParser {

	protected HelpDeskConstants.Modules	module;

	protected String	operation;
	int					statusCode;
	String				status;
	String				message;
	String				createdDate;
	/**
	 * Starts as an empty list, so a JSON reply that is not a success or has no details yields an
	 * empty list; an XML parse replaces it with whatever the subclass returns, null included.
	 */
	List<Record>		records	= new ArrayList<Record>(1);
	public Element		rootElement;
	public JSONObject	jsonObject;
	public String		jsonString;

	private static final String SUCCESS = "Success";

	private AbstractRecordParser() {
	}

	public AbstractRecordParser(HelpDeskRequest request, HelpDeskConstants.Modules module, String operation, Element rootElement) throws HelpDeskException {
		// Passes a null JSON string, so a null rootElement or an operation rejected by
		// stringValidate here ends in the invalid-arguments exception.
		this(request, module, operation, rootElement, null);
	}

	public AbstractRecordParser(HelpDeskRequest request, HelpDeskConstants.Modules module, String operation, Element rootElement, String jsonString) throws HelpDeskException {

		this.module = module;
		this.operation = operation;
		// The XML branch wins whenever both an element and a valid operation are present;
		// jsonString is then ignored.
		if (rootElement != null && HelpDeskUtil.stringValidate(operation)) {
			try {

				this.rootElement = rootElement;

				Element responseElement = getResponseElement();
				if (responseElement != null) {

					if (HelpDeskUtil.elementValidate(responseElement.getElementsByTagName("statuscode"))) {
						// Non-numeric statuscode text makes parseInt throw, and the catch below
						// turns that into HelpDeskException.
						this.statusCode = Integer.parseInt(responseElement.getElementsByTagName("statuscode")
								.item(0).getFirstChild().getNodeValue());
					}
					if (HelpDeskUtil.elementValidate(responseElement.getElementsByTagName("status"))) {
						this.status = responseElement.getElementsByTagName("status").item(0).getFirstChild().getNodeValue();
						// A success status overrides the statuscode tag, e.g. statuscode 500 with
						// status "success" leaves statusCode at 200.
						if (SUCCESS.equalsIgnoreCase(this.status)) {
							this.statusCode = 200;
						}
					}
					if (HelpDeskUtil.elementValidate(responseElement.getElementsByTagName("message"))) {
						this.message = responseElement.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
					}
					if (HelpDeskUtil.elementValidate(responseElement.getElementsByTagName("created-date"))) {
						this.createdDate = responseElement.getElementsByTagName("created-date").item(0).getFirstChild().getNodeValue();
					}
					// Records are parsed only for status 200, except for CI add and update
					// replies, which are parsed at any status so the subclass can build an error
					// record.
					if ((this.statusCode == 200) || (HelpDeskConstants.Modules.CI.equals(module) && (HelpDeskConstants.Operation.add.toString().equals(operation) || HelpDeskConstants.Operation.update.toString().equals(operation)))) {
						this.records = (request != null) ? getParsedRecords(request) : getParsedRecords();
					}
				}

				// Cleared once parsing ends, so any later lazy parse through getRecords sees a
				// null rootElement.
				this.rootElement = null;
			} catch (Exception e) {
				throw new HelpDeskException("HD Response Record parsing exception", e);
			}
		}else{
			if(jsonString == null || jsonString.equalsIgnoreCase("")){
				throw new HelpDeskException("Can't parse Records due to invalid constructor arguments " + module + " , " + operation + " , " + rootElement);
			}
			try{

				this.jsonString = jsonString;

				// Malformed text makes the JSONObject constructor throw, and the catch below wraps
				// that exception.
				JSONObject js = new JSONObject(jsonString);
				// When operation.result is absent this is an empty object, and get("status") below
				// then throws, so the whole reply fails.
				JSONObject resultJson = getResultJson(js);

				List<JSONObject> detailsJson = getDetailsJson(js);

				if(js != null){

					this.status = resultJson.get("status").toString();
					// Only these exact spellings set a code: Success or success give 200, Failed
					// or Failure give 404; any other value, e.g. "SUCCESS", leaves statusCode at
					// 0, so no records are parsed.
					if(resultJson.get("status").equals("Success") || resultJson.get("status").equals("success")){
						this.statusCode = 200;
					}
					else if(resultJson.get("status").equals("Failed") || resultJson.get("status").equals("Failure")){
						this.statusCode = 404;
					}

					// opt gives null for an absent key, so message stays null when the result has
					// none.
					if(resultJson.opt("message") != null){
						this.message = resultJson.get("message").toString();					

					}
					// With no details the initial empty list is kept.
					if(statusCode == 200 && detailsJson.size()>0)
						this.records = getParsedRecords(request,detailsJson);
				}

				this.jsonString = null;
			}catch(Exception e){
				throw new HelpDeskException("HD Response Record parsing exception", e);
			}
		}

	}
	/**
	 * Collects operation.details as a list: an array contributes each entry in order, and a single
	 * object contributes itself and sets createdDate from its createdtime. A JSONException, such
	 * as a missing operation object or a non-object array entry, is printed, and the entries
	 * gathered up to that point are returned.
	 */
	private List<JSONObject> getDetailsJson(JSONObject js) {
		List<JSONObject> toReturn = new ArrayList<JSONObject>();
		try{

			if(js.getJSONObject("operation").has("details") && (js.getJSONObject("operation").get("details") instanceof JSONArray)){

				for(int i=0; i<js.getJSONObject("operation").getJSONArray("details").length(); i++){
					JSONObject jsonobject = js.getJSONObject("operation").getJSONArray("details").getJSONObject(i);
					toReturn.add(jsonobject);
				}

			}
			if(js.getJSONObject("operation").has("details") && (js.getJSONObject("operation").get("details") instanceof JSONObject)){
				JSONObject dtJson = js.getJSONObject("operation").getJSONObject("details");
				if(dtJson.opt("createdtime") != null){
					this.createdDate = dtJson.get("createdtime").toString();
				}
				toReturn.add(dtJson);
			}

		}catch (JSONException je) {
			je.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Returns operation.result, or an empty object when result is absent or operation or result is
	 * not an object, in which case the exception is printed.
	 */
	private JSONObject getResultJson(JSONObject js) {
		JSONObject toReturn = new JSONObject(); 
		try{

			if(js.getJSONObject("operation").has("result")){
				toReturn = js.getJSONObject("operation").getJSONObject("result");
			}

		}catch (JSONException je) {
			je.printStackTrace();
		}
		return toReturn;
	}



	public AbstractRecordParser(HelpDeskConstants.Modules module, String operation, Element rootElement) throws HelpDeskException {
		this(null,module, operation, rootElement);
	}
	
	public AbstractRecordParser(HelpDeskConstants.Modules module, String operation, String jsonString) throws HelpDeskException {
		this(null,module, operation, null,jsonString);
	}

	public AbstractRecordParser(HelpDeskConstants.Modules module, String operation, JSONObject jsonObject) {
	}

	/**
	 * rootElement must be non-null. Uses the first response element below it, else the first
	 * operation element, else the root itself, so the result is never null.
	 */
	public Element getResponseElement() {
		Element toReturn = null;
		if (HelpDeskUtil.elementValidate(rootElement.getElementsByTagName("response"))) {
			toReturn = (Element) rootElement.getElementsByTagName("response").item(0);
		} else if(HelpDeskUtil.elementValidate(rootElement.getElementsByTagName("operation"))){
			toReturn =   (Element) rootElement.getElementsByTagName("operation").item(0);
		}
		else {
			toReturn = rootElement;
		}

		return toReturn;
	}

	@Override
	public List<Record> getRecords() {
		if (this.records == null) {
			this.records = getParsedRecords();
		}

		return records;
	}

	/**
	 * Subclass hooks called from the constructor: the no-argument and request forms for XML
	 * replies, and the details form for JSON replies.
	 */
	protected abstract List<Record> getParsedRecords();

	protected abstract List<Record> getParsedRecords(HelpDeskRequest request);

	protected abstract List<Record> getParsedRecords(HelpDeskRequest request,List<JSONObject> detailsJson);

	@Override
	public int getStatusCode() {
		return this.statusCode;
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

}
