/*
 * Turns an admin-operation response JSON string into records, choosing the conversion by the
 * operation name and the presence of "list_info". The constructor stores the operation and runs
 * getParsedRecords once, and the getters return what that pass stored. A single-object reply goes
 * through an operation-specific helper, and status code, status and message come from the
 * resulting record. A list reply goes through SDPODJsonUtil.getListOfRecords, and status comes
 * from its response_status entry. JSON errors are printed, not thrown.
 */
package com.me.helpdesk.response.record.mspdesk.mspv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.SDPMSPJsonUtil;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MspDeskAdminOperationV3RecordParser implements RecordParser, HelpDeskConstants {
    protected String operation;
    int statusCode;
    List<Record> records;
    public JSONObject jsonObject;
    private String status;
    private String message;

    /**
     * Malformed JSON is only printed, so the object is still built with an empty record list and a
     * zero status code.
     */
    public MspDeskAdminOperationV3RecordParser(final String operation, final String responseJson) {
        this.records = new ArrayList<Record>(1);
        this.operation = operation;
        if (responseJson != null && HelpDeskUtil.stringValidate(operation)) {
            try {
                this.jsonObject = new JSONObject(responseJson);
                this.records = this.getParsedRecords();
            }
            catch (JSONException jsone) {
                jsone.printStackTrace();
            }
        }
    }

    private List<Record> getParsedRecords() {
        final List<Record> toReturn = new ArrayList<Record>();
        try {
            // A body without "list_info" is treated as a single-object reply; one with it is
            // treated as a paged list.
            if (!this.jsonObject.has("list_info")) {
                Record record = null;
                // udf_fields reads the metainfo key instead of its own name.
                if (this.operation.equals(HelpDeskConstants.AdminOperation.udf_fields.toString())) {
                    record = SDPMSPJsonUtil.getJSONResponseAsRecord(HelpDeskConstants.AdminOperation.metainfo.toString(), this.jsonObject);
                    toReturn.add(record);
                }
                else if (this.operation.equals(HelpDeskConstants.AdminOperation.sdpop_mandatory_fields.toString())) {
                    // Mandatory fields are read from the template, and no status is taken for this
                    // operation (see the check below).
                    record = SDPODJsonUtil.getMandatoryFieldsFromTemplate(this.jsonObject);
                    toReturn.add(record);
                }
                else {
                    // Any other operation uses its own name as the top-level key.
                    record = SDPMSPJsonUtil.getJSONResponseAsRecord(this.operation, this.jsonObject);
                    toReturn.add(record);
                }
                // The record is already in the list even when null; status fields are read only
                // for a non-null record and not for sdpop_mandatory_fields.
                if (record != null && !this.operation.equals(HelpDeskConstants.AdminOperation.sdpop_mandatory_fields.toString())) {
                    // String.valueOf then parseInt accepts a code stored as an Integer, a Long or
                    // a numeric String; a missing code becomes "null" and parseInt throws
                    // NumberFormatException, which the JSONException handler does not catch.
                    this.statusCode = Integer.parseInt(String.valueOf(record.getAttribute("status_code")));
                    this.status = (String)record.getAttribute("response_status#status");
                    // message stays null unless the response carries one.
                    if (record.getAttribute("message") != null) {
                        this.message = (String)record.getAttribute("message");
                    }
                }
            }
            else {
                Record record = SDPODJsonUtil.getListOfRecords(this.jsonObject);
                toReturn.add(record);
                // response_status may be one Record or a list of them; for a list, the first entry
                // supplies the status.
                final Record responseStatus = (record.getAttribute("response_status") instanceof Record) ? ((Record)record.getAttribute("response_status")) : ((Record)((List)record.getAttribute("response_status")).get(0));
                this.statusCode = Integer.parseInt(String.valueOf(responseStatus.getAttribute("status_code")));
                // The list path reads "status" from the nested record and never sets message.
                this.status = (String)responseStatus.getAttribute("status");
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return toReturn;
    }

    @Override
    public List<Record> getRecords() {
        return this.records;
    }

    @Override
    public int getStatusCode() {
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
        // No creation date is extracted for admin operations.
        return null;
    }
}
