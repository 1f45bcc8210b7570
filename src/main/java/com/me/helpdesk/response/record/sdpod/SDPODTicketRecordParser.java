/*
 * Turns a ticket-creation JSON response into one Record, and sets the status, status code,
 * message, created date and id fields while doing so. The constructor runs getParsedRecords once.
 * That method asks getRecord to convert the JSON under the "request" key and then classifies the
 * result by its status_code. getRecords re-runs the parse on every call, so the getters reflect
 * the latest parse. Error codes become readable text through getErrorMessage, which uses
 * extractFieldNames to list the offending fields.
 */
package com.me.helpdesk.response.record.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class SDPODTicketRecordParser implements RecordParser, HelpDeskConstants
{

    private static Logger logger                     =  Logger.getLogger("CMDB");
    protected Modules     module                     =  Modules.TICKET;
    /**
     * Response key that getParsedRecords hands to getRecord; the constructor's operation argument
     * is only checked before parsing and is not assigned here.
     */
    protected String      operation                  = "request";
    int                   statusCode;
    /**
     * These are filled in by getParsedRecords and stay at 0 and null when the constructor skips
     * parsing because the JSON is null or the operation string fails validation.
     */
    String                status, message, createdDate, id;

    List<Record>          records     = new ArrayList<Record> (1);

    public Element        rootElement;
    public JSONObject     jsonObject;

    private static final String SUCCESS  = "Success";
    private static final String FAILURE  = "Failure";

        public SDPODTicketRecordParser(String operation, JSONObject jsonObject) throws HelpDeskException
        {
                if(jsonObject!=null&&HelpDeskUtil.stringValidate(operation))
                {
                        this.jsonObject=jsonObject;
                        records = getParsedRecords();
                }
        }

        /**
         * Returns a list holding at most one record; when both attempts below throw, the list is
         * empty and the fields keep whatever values were set before the failure.
         */
        protected List<Record> getParsedRecords()
        {
                List<Record> toReturn = new ArrayList<Record>();
                JSONObject resultObj = jsonObject;
                try
                {
                        Record incidentRecord = getRecord(jsonObject, module, operation, true);
                        createdDate = (String)incidentRecord.getAttribute("created_time#value");
                        // Codes of 4000 and above are failures: a status_code of 4012 gives status
                        // Failure, statusCode 4012 and a message from getErrorMessage, while 2000
                        // gives Success with statusCode forced to 200. A missing status_code fails
                        // the unboxing and sends control to the fallback below.
                        if(((Integer)incidentRecord.getAttribute("status_code")) >= 4000 ){
                                        status = "Failure";
                                        statusCode = (Integer)incidentRecord.getAttribute("status_code");
                                        message = getErrorMessage(incidentRecord);
                        }
                        else
                        {
                                status = "Success";
                                statusCode = 200;
                                message = (String)incidentRecord.getAttribute("response_status#status");
                        }
                        id = (String)incidentRecord.getAttribute("id");
                        toReturn.add(incidentRecord);
                }
                catch (Exception e)
                {
                        logger.log(Level.WARNING, "Exception in obtaining result key. Retrying for error key");
                        try
                        {
                                // The fallback repeats the same conversion on the same object but
                                // reads no status_code, so a response whose code is missing or not
                                // an Integer still yields a record, reported as Failure with code
                                // 404 and no id.
                                Record incidentRecord = getRecord(resultObj, module, operation, true);
                                createdDate = (String)incidentRecord.getAttribute("created_time#value");
                                status = "Failure";
                                statusCode = 404;
                                message = (String)incidentRecord.getAttribute("response_status#status");
                                id = null;
                                toReturn.add(incidentRecord);
                        }
                        catch (Exception ex)
                        {
                                logger.log(Level.WARNING, "Exception while parsing JSONObject:error key - ", ex);
                        }
                }
                return toReturn;
        }

        /**
         * Returns null unless the JSON is present and the module is TICKET; a null here makes the
         * caller's attribute reads throw, which leads to the fallback path.
         */
        private static Record getRecord(JSONObject jsonObject, Modules module, String responseKey, boolean isSuccessrecord)
        {
                Record toReturn = null;
                if (jsonObject != null && Modules.TICKET.equals(module))
                {
                        toReturn = SDPODJsonUtil.getJSONResponseAsRecord(responseKey, jsonObject);

                }
                return toReturn;
        }

        /**
         * Parses the JSON again instead of returning the list built in the constructor, which also
         * rewrites the status fields.
         */
        @Override
        public List<Record> getRecords()
        {
                return getParsedRecords();
        }

        @Override
        public int getStatusCode()
        {
                return statusCode;
        }

        @Override
        public String getStatus()
        {
                return status;
        }

        @Override
        public String getMessage()
        {
                return message;
        }
        
        @Override
        public String getCreatedDate()
        {
                return createdDate;
        }

        /**
         * Builds user-facing text from an error record, choosing the wording by status_code; a
         * null record, or one without a code, counts as code 0 and falls to the generic message
         * branch.
         */
        public static String getErrorMessage(Record incidentRecord)
        {
                StringBuilder errorMessage = new StringBuilder();
              try{
                        int statusCode = 0;
                if (incidentRecord != null && incidentRecord.getAttribute(SDPODJsonKeys.status_code.toString()) != null) {
                        statusCode = (int) incidentRecord.getAttribute(SDPODJsonKeys.status_code.toString());
                }
                if (statusCode == 4012) // Mandatory Fields
                {
                        errorMessage.append("The following field(s) are mandatory to create a ticket: ");
                        errorMessage.append(extractFieldNames(incidentRecord));
                        errorMessage.append(". Please configure them in ticket action and try again.");
                }
                else if (statusCode == 4001 || statusCode == 4011) // Invalid Fields
                {
                        errorMessage.append("The field(s) ").append(extractFieldNames(incidentRecord)).append(
                                        " contain invalid values or do not exist in the HelpDesk tool. Please review the ticket action configuration and try again.");
                }
                else
                {
                        if (incidentRecord != null && incidentRecord.getAttribute(SDPODJsonKeys.message.toString()) != null) {
                                // The message attribute may be a nested JSON object with its own
                                // message key or a plain string; any other type fails the cast and
                                // is caught below.
                                if (incidentRecord.getAttribute(SDPODJsonKeys.message.toString()) instanceof JSONObject) 
                                {
                                        JSONObject messageObj = (JSONObject)incidentRecord.getAttribute(SDPODJsonKeys.message.toString());
                                        if(messageObj.has(SDPODJsonKeys.message.toString()))
                                        {
                                                errorMessage.append((String)messageObj.get(SDPODJsonKeys.message.toString()));
                                        }
                                } 
                                else {
                                        errorMessage.append((String) incidentRecord.getAttribute(SDPODJsonKeys.message.toString()));
                                }
                        }
                }
              }catch(Exception e){
                        logger.log(Level.WARNING, "Exception while parsing JSONObject:error key - ", e);
                
              }

                // An exception thrown after part of the text was appended is only logged, and the
                // partial text is returned; the fallback wording is used only when nothing was
                // appended, for example for a null record.
                if (errorMessage.length() == 0) {
                        errorMessage.append("Internal Error in HelpDesk Product");
                }
                return errorMessage.toString();
        }
        
        /**
         * A single field attribute takes precedence over a fields list; a list of subject and
         * requester gives "subject, requester", and with neither attribute the result is empty.
         */
        private static String extractFieldNames(Record incidentRecord)
        {
                StringBuilder fieldNames = new StringBuilder();
                if (incidentRecord.getAttribute(SDPODJsonKeys.field.toString()) != null) {
                        fieldNames.append(incidentRecord.getAttribute(SDPODJsonKeys.field.toString()));
                }
                else if (incidentRecord.getAttribute(SDPODJsonKeys.fields.toString()) != null)
                {
                        List fields = (List) incidentRecord.getAttribute(SDPODJsonKeys.fields.toString());
                        for (int i = 0; i < fields.size(); i++) 
                        {
                                if (i == fields.size() - 1)
                                {
                                        fieldNames.append(fields.get(i));
                                }
                                else
                                {
                                        fieldNames.append(fields.get(i)).append(", ");
                                }
                        }
                }
                
                return fieldNames.toString();
        }
        
}
