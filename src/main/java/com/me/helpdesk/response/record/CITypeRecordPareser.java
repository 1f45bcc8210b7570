package com.me.helpdesk.response.record;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;

import org.json.JSONObject;

/**
 * Parser of CI type responses in JSON. No CI type job reads more than the default parser gives.
 */
public class CITypeRecordPareser extends DefaultRecordParser {

	public CITypeRecordPareser(HelpDeskConstants.Modules module, String operation, JSONObject jsonObject) throws HelpDeskException {
		super(module, operation, jsonObject);
	}
}
