/*
 * Picks the ServiceNow record parser for a response by module. Ticket, CI type, CI, admin
 * operation and CI relationship each get their own parser, and every other module falls back to
 * DefaultRecordParser. Each call builds a new parser from the given operation and JSON, and only
 * the incident parser is built without the module.
 */
package com.me.helpdesk.response.record.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.response.record.DefaultRecordParser;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.ResponseRecordParserFactory;

import org.json.JSONObject;

public class ServiceNowResponseRecordParserFactory extends ResponseRecordParserFactory{
	
	public static RecordParser getRecordParser(HelpDeskConstants.Modules module,String operation, JSONObject jsonObject) throws HelpDeskException {
		
		RecordParser recordParser = null;
		
		if (HelpDeskConstants.Modules.TICKET.equals(module)) {
			recordParser = new ServiceNowIncidentRecordParser(operation, jsonObject);
			
		} else if (HelpDeskConstants.Modules.CI_TYPE.equals(module)) {
			recordParser = new ServiceNowCITypeRecordParser(module,operation, jsonObject);
			
		} else if (HelpDeskConstants.Modules.CI.equals(module)) {
			recordParser = new ServiceNowCIRecordParser(module,operation, jsonObject);
		
		} else if (HelpDeskConstants.Modules.ADMIN_OPERATION.equals(module)){
			recordParser = new ServiceNowAdminOperationRecordParser(module,operation, jsonObject);

		} else if (HelpDeskConstants.Modules.CI_RELATIONSHIP.equals(module)){
			recordParser = new ServiceNowCIRelationShipRecordParser(module,operation, jsonObject);
		} else{

			// A null module also ends here, because each branch calls equals on a constant with
			// the module as argument, and that returns false for null.
			recordParser = new DefaultRecordParser(module,operation, jsonObject);
		}
		
		return recordParser;
	}

}
