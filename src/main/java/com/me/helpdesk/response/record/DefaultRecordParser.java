/*
 * Holds two parse paths that share the base parser's fields. The Element constructor leaves
 * reading to the base class and getParsedRecords(). The JSON constructor fills records,
 * statusCode, status and message itself, and getParsedRecords(request, detailsJson) turns each
 * details object into a record.
 */
package com.me.helpdesk.response.record;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for the responses no specific parser reads. The whole response becomes one record.
 * JSON: status code 200 when response_status.status_code is 2000 or a result is present,
 * otherwise the response_status code; the message comes from error.message or the first
 * response_status message. XML: the base parser reads the status, and each leaf element under
 * the response becomes a value of the record.
 */
public class DefaultRecordParser extends AbstractRecordParser {

	public DefaultRecordParser(HelpDeskConstants.Modules module, String operation, Element rootElement) throws HelpDeskException {
		super(module, operation, rootElement);
	}

	public DefaultRecordParser(HelpDeskConstants.Modules module, String operation, JSONObject jsonObject) throws HelpDeskException {
		super(module, operation, jsonObject);
		this.module = module;
		this.operation = operation;
		try {
			records.add(SDPODJsonUtil.getListOfRecords(jsonObject));
			JSONObject responseStatus = jsonObject.optJSONObject(HelpDeskConstants.SDPODJsonKeys.response_status.toString());
			if (responseStatus != null) {
				// optInt gives 0 when status_code is absent. Without response_status, these fields
				// keep whatever the base constructor set.
				statusCode = responseStatus.optInt(HelpDeskConstants.SDPODJsonKeys.status_code.toString());
				status = responseStatus.optString(HelpDeskConstants.SDPODJsonKeys.status.toString(), null);
				JSONArray messages = responseStatus.optJSONArray(HelpDeskConstants.SDPODJsonKeys.messages.toString());
				if (messages != null && messages.optJSONObject(0) != null) {
					message = messages.getJSONObject(0).optString(HelpDeskConstants.SDPODJsonKeys.message.toString(), null);
				}
			}
			// A result key overrides any response_status code:
			// {"response_status":{"status_code":4000},"result":{}} still ends as 200 with success.
			if (statusCode == 2000 || jsonObject.has("result")) {
				statusCode = 200;
				status = HelpDeskConstants.SDPODResponseValues.success.toString();
			}
			// This runs after the response_status read, so an error.message replaces the first
			// response_status message.
			if (jsonObject.optJSONObject("error") != null) {
				message = jsonObject.getJSONObject("error").optString(HelpDeskConstants.SDPODJsonKeys.message.toString(), null);
			}
		} catch (Exception e) {
			// Any exception raised while converting the reply to a record or reading it is
			// wrapped, with its cause kept.
			throw new HelpDeskException("HD Response Record parsing exception", e);
		}
	}

	@Override
	protected List<Record> getParsedRecords() {
		List<Record> toReturn = new ArrayList<Record>(1);
		Record record = new Record(true);
		// getElementsByTagName("*") lists every descendant element in document order. Only
		// elements without child elements become values, named by their tag and holding their
		// text.
		NodeList nodes = getResponseElement().getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (((Element) node).getElementsByTagName("*").getLength() == 0) {
				record.setAttribute(node.getNodeName(), node.getTextContent());
			}
		}
		toReturn.add(record);
		return toReturn;
	}

	@Override
	protected List<Record> getParsedRecords(HelpDeskRequest request) {
		return getParsedRecords();
	}

	@Override
	protected List<Record> getParsedRecords(HelpDeskRequest request, List<JSONObject> detailsJson) {
		// Makes one record per details object, in order; an empty list gives an empty result.
		List<Record> toReturn = new ArrayList<Record>(detailsJson.size());
		for (JSONObject details : detailsJson) {
			toReturn.add(SDPODJsonUtil.getListOfRecords(details));
		}
		return toReturn;
	}
}
