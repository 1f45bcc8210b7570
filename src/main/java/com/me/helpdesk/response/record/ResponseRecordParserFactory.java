package com.me.helpdesk.response.record;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;

import org.w3c.dom.Element;

/**
 * Picks the parser of an XML response by module. The JSON flavours extend it with their own
 * getRecordParser for JSON. It never returns null.
 */
public class ResponseRecordParserFactory {

	public static RecordParser getRecordParser(HelpDeskConstants.Modules module, String operation, Element rootElement) throws HelpDeskException {
		if (HelpDeskConstants.Modules.CI.equals(module)) {
			return new CIRecordParser(operation, rootElement);
		}
		return new DefaultRecordParser(module, operation, rootElement);
	}
}
