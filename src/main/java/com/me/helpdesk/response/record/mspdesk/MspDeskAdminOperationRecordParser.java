/*
 * Records come only through getParsedRecords(request, detailsJson). The other two overrides return
 * empty lists, so a reply without operation.details yields no records.
 */
package com.me.helpdesk.response.record.mspdesk;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.record.AbstractRecordParser;
import com.me.helpdesk.response.record.Record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Parses the v1 admin look-ups (/sdpapi/admin/account, techgroup, site): the base reads
 * operation.result, and each entry of operation.details becomes one record with all its keys.
 */
public class MspDeskAdminOperationRecordParser extends AbstractRecordParser {

	public MspDeskAdminOperationRecordParser(HelpDeskRequest request, HelpDeskConstants.Modules module, String operation, String json) throws HelpDeskException {
		super(request, module, operation, null, json);
	}

	@Override
	protected List<Record> getParsedRecords(HelpDeskRequest request, List<JSONObject> detailsJson) {
		List<Record> toReturn = new ArrayList<Record>();
		// Each record is marked successful, whatever the entry holds.
		for (JSONObject details : detailsJson) {
			Record record = new Record(true);
			// JSONObject.toMap turns nested objects and arrays into Maps and Lists, so nested
			// values arrive in those forms rather than as nested Records.
			record.setAttributes(details.toMap());
			toReturn.add(record);
		}
		return toReturn;
	}

	@Override
	protected List<Record> getParsedRecords() {
		return new ArrayList<Record>();
	}

	@Override
	protected List<Record> getParsedRecords(HelpDeskRequest request) {
		return new ArrayList<Record>();
	}
}
