/*
 * Turns a ticket response JSON string into one Record and derives status, status code, message,
 * creation date and id from it. The constructor parses the string and calls getParsedRecords once.
 * That method converts the object under the fixed key "request" through getRecord and reads the
 * stored fields from the result. A status_code of 4000 or more is a failure with an error message
 * taken from SDPODTicketRecordParser. A lower code is rewritten to 200. If reading fails, a second
 * pass on the same object stores failure values with code 404, and the getters only return what
 * these passes stored.
 */
package com.me.helpdesk.response.record.mspdesk;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.response.record.sdpod.SDPODTicketRecordParser;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MspDeskTicketJsonRecordParser implements RecordParser, HelpDeskConstants {
    private static Logger logger = Logger.getLogger("CMDB");
    protected HelpDeskConstants.Modules module;
    protected String operation;
    int statusCode;
    String status;
    String message;
    String createdDate;
    String id;
    List<Record> records;
    public JSONObject jsonObject;
    private static final String SUCCESS = "Success";
    private static final String FAILURE = "Failure";

    public MspDeskTicketJsonRecordParser(final String operation, final String responseJson) throws HelpDeskException {
        // Starts as an empty list, and getParsedRecords always returns a list, so getRecords never
        // returns null.
        this.records = new ArrayList<Record>(1);
        this.module = HelpDeskConstants.Modules.TICKET;
        // The operation argument only decides whether parsing runs; the response key is always
        // "request".
        this.operation = "request";
        // With a null string or an operation that fails stringValidate, nothing is parsed: records
        // stays empty, statusCode stays 0 and the string fields stay null.
        if (responseJson != null && HelpDeskUtil.stringValidate(operation)) {
            try {
                this.jsonObject = new JSONObject(responseJson);
                this.records = this.getParsedRecords();
            }
            catch (JSONException jsone) {
                // Only malformed JSON reaches this handler; failures after parsing are caught
                // inside getParsedRecords.
                throw new HelpDeskException("HD Response Record parsing exception", jsone);
            }
        }
    }

    protected List<Record> getParsedRecords() {
        final List<Record> toReturn = new ArrayList<Record>();
        // resultObj is the same object as jsonObject, so the fallback below repeats the same
        // conversion with the same key.
        JSONObject resultObj = this.jsonObject;
        try {
            final Record incidentRecord = getRecord(this.jsonObject, this.module, this.operation, true);
            // The attribute must unbox to an int; a null or non-Integer value throws here and
            // sends control to the fallback.
            this.statusCode = (int)incidentRecord.getAttribute("status_code");
            // Example: status_code 4001 gives Failure with an error message and keeps 4001; 2000
            // gives Success and is replaced by 200.
            if (this.statusCode >= 4000) {
                this.message = SDPODTicketRecordParser.getErrorMessage(incidentRecord);
                this.status = "Failure";
            }
            else {
                this.status = "Success";
                this.statusCode = 200;
                this.message = (String)incidentRecord.getAttribute("response_status#status");
                this.createdDate = (String)incidentRecord.getAttribute("created_time#value");
                this.id = (String)incidentRecord.getAttribute("id");
            }
            // Added only after every read above has succeeded; a failed cast skips this and the
            // fallback may add the record instead.
            toReturn.add(incidentRecord);
        }
        catch (Exception e) {
            // Fallback: stores Failure and 404 whatever code the record holds, clears id, and
            // keeps the record's message and created time.
            MspDeskTicketJsonRecordParser.logger.log(Level.WARNING, "Exception in obtaining result key. Retrying for error key");
            try {
                final Record incidentRecord = getRecord(resultObj, this.module, this.operation, true);
                this.createdDate = (String)incidentRecord.getAttribute("created_time#value");
                this.status = "Failure";
                this.statusCode = 404;
                this.message = (String)incidentRecord.getAttribute("response_status#status");
                this.id = null;
                toReturn.add(incidentRecord);
            }
            catch (Exception ex) {
                // If the fallback fails too, only a warning is logged and an empty list is
                // returned; fields set by the first pass before it failed remain.
                MspDeskTicketJsonRecordParser.logger.log(Level.WARNING, "Exception while parsing JSONObject:error key - ", ex);
            }
        }
        return toReturn;
    }

    /**
     * Returns null for a null object or any module other than TICKET; a caller's getAttribute on
     * that null then throws into its catch block. responseKey names the top-level key converted by
     * SDPODJsonUtil.
     */
    private static Record getRecord(final JSONObject jsonObject, final HelpDeskConstants.Modules module, final String responseKey, final boolean isSuccessrecord) {
        Record toReturn = null;
        if (jsonObject != null && HelpDeskConstants.Modules.TICKET.equals(module)) {
            toReturn = SDPODJsonUtil.getJSONResponseAsRecord(responseKey, jsonObject);
        }
        return toReturn;
    }

    @Override
    public List<Record> getRecords() {
        return this.records;
    }

    @Override
    public int getStatusCode() {
        // 200 on success, the raw code (4000 or above) on error, 404 after the fallback, or 0 if
        // nothing was parsed.
        return this.statusCode;
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String getCreatedDate() {
        return this.createdDate;
    }

}
