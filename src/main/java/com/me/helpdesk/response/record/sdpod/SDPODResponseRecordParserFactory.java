/*
 * Picks the RecordParser for an SDPOD response by module, passing the operation and the parsed
 * JSON object to it. Each parser shown here parses in its constructor, so the returned object can
 * be queried right away. TICKET and TICKET_NOTES share one parser. Any module matched by no
 * branch, including null, gets a DefaultRecordParser.
 */
package com.me.helpdesk.response.record.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.response.record.DefaultRecordParser;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.ResponseRecordParserFactory;

import org.json.JSONObject;

public class SDPODResponseRecordParserFactory extends ResponseRecordParserFactory
{
    public static RecordParser getRecordParser(final HelpDeskConstants.Modules module, final String operation, final JSONObject jsonObject) throws HelpDeskException {
        RecordParser recordParser = null;
        // Comparing from the constant side means a null module matches nothing and reaches the
        // default parser.
        if (HelpDeskConstants.Modules.TICKET.equals(module) || HelpDeskConstants.Modules.TICKET_NOTES.equals(module)) {
            recordParser = new SDPODTicketRecordParser(operation, jsonObject);
        }
        else if (HelpDeskConstants.Modules.CI_TYPE.equals(module)) {
            recordParser = new SDPODCITypeRecordParser(operation, jsonObject);
        }
        else if (HelpDeskConstants.Modules.CI.equals(module)) {
            recordParser = new SDPODCIRecordParser(operation, jsonObject);
        }
        else if (HelpDeskConstants.Modules.CI_TYPE_ATTRIBUTE.equals(module)) {
            recordParser = new SDPODCITypeAttributeRecordParser(operation, jsonObject);
        }
        else if (HelpDeskConstants.Modules.ADMIN_OPERATION.equals(module)) {
            // Only this parser receives the module, and it always sets its own module to
            // ADMIN_OPERATION.
            recordParser = new SDPODAdminOperationRecordParser(module, operation, jsonObject);
        }
        else if (HelpDeskConstants.Modules.CI_RELATIONSHIP.equals(module)) {
            recordParser = new SDPODCIRelationshipRecordParser(operation, jsonObject);
        }
        else {
            // The fallback for every other module, including null.
            recordParser = new DefaultRecordParser(module, operation, jsonObject);
        }
        return recordParser;
    }
}
