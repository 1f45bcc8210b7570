/*
 * Picks the response parser for a module: ticket, ticket-notes, CI type, CI, admin-operation and
 * CI relationship responses each get their own parser, and any other module falls back to
 * DefaultRecordParser. Each branch compares a module constant against the argument, so a null
 * module matches no branch and also reaches the default parser. The CI branch is the only one that
 * consults configuration.
 */
package com.me.helpdesk.response.record.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.response.record.CIRecordParser;
import com.me.helpdesk.response.record.CITypeRecordPareser;
import com.me.helpdesk.response.record.DefaultRecordParser;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.ResponseRecordParserFactory;
import com.me.helpdesk.response.record.sdpod.SDPODAdminOperationRecordParser;
import com.me.helpdesk.response.record.sdpod.SDPODCIRecordParser;
import com.me.helpdesk.response.record.sdpod.SDPODTicketRecordParser;

import org.json.JSONObject;

public class SDPV3ResponseRecordParserFactory extends ResponseRecordParserFactory {
	
	public static RecordParser getRecordParser(HelpDeskConstants.Modules module, String operation, JSONObject jsonObject) throws HelpDeskException{
		RecordParser recordParser = null;
                if(HelpDeskConstants.Modules.TICKET.equals(module)){
			recordParser = new SDPODTicketRecordParser(operation, jsonObject);
		}
		else if(HelpDeskConstants.Modules.TICKET_NOTES.equals(module)){
			recordParser = new SDPV3TicketNotesRecordParser(operation, jsonObject);
		}
		else if(HelpDeskConstants.Modules.CI_TYPE.equals(module)){
                        recordParser = new CITypeRecordPareser(module, operation, jsonObject);
                }
		else if(HelpDeskConstants.Modules.CI.equals(module)){
                        // The isSdpIntegV3CMDB entry in the mediator's additional map decides the
                        // CI parser: "true" in any letter case selects SDPODCIRecordParser, while
                        // any other value or a missing entry selects CIRecordParser.
                        boolean isCmdbV3 = "true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegV3CMDB"));
                        recordParser = isCmdbV3 ? new SDPODCIRecordParser(operation, jsonObject) : new CIRecordParser(module, operation, jsonObject);
                }
                else if(HelpDeskConstants.Modules.ADMIN_OPERATION.equals(module)){
                        recordParser = new SDPODAdminOperationRecordParser(module, operation, jsonObject);
                }
		else if(HelpDeskConstants.Modules.CI_RELATIONSHIP.equals(module)){
			recordParser = new SDPV3CIRelationshipRecordParser(operation,jsonObject);
		}
		else {
                recordParser = new DefaultRecordParser(module, operation, jsonObject);
		}	
		return recordParser;
	}

}
