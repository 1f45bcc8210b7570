package com.me.helpdesk.response.record.mspdesk;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.ResponseRecordParserFactory;
import com.me.helpdesk.response.record.mspdesk.mspv3.MspDeskAdminOperationV3RecordParser;

/**
 * Picks the parser of an MSP desk JSON response: admin look-ups by the API their path names
 * (v1 /sdpapi/admin/ or v3), everything else as a ticket response.
 */
public class MspDeskResponseRecordParserFactory extends ResponseRecordParserFactory {

	public static RecordParser getRecordParser(HelpDeskRequest request, HelpDeskConstants.Modules module, String operation, String json) throws HelpDeskException {
		if (HelpDeskConstants.Modules.ADMIN_OPERATION.equals(module)) {
			if (request.getUrlPath().contains("/sdpapi/admin/")) {
				return new MspDeskAdminOperationRecordParser(request, module, operation, json);
			}
			return new MspDeskAdminOperationV3RecordParser(operation, json);
		}
		return new MspDeskTicketJsonRecordParser(operation, json);
	}
}
