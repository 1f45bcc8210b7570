/*
 * Converts an already parsed admin-operation JSON object into records, choosing the conversion by
 * the operation name. The constructor always sets the module to ADMIN_OPERATION and parses once
 * when the object is non-null and the operation is valid. A reply without "list_info" goes through
 * a dispatch on the operation and is always marked Success with code 200. A list reply becomes a
 * portal name map, a relation-type list or one generic list record, and none of these sets status.
 * The getters return the stored values.
 */
package com.me.helpdesk.response.record.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDPODAdminOperationRecordParser implements RecordParser, HelpDeskConstants {
    protected Modules module;
    protected String operation;
    int statusCode;
    List<Record> records;
    public JSONObject jsonObject;
    private String status;
    private String message;
    private static final String SUCCESS = "Success";

    public SDPODAdminOperationRecordParser(final Modules module, final String operation, final JSONObject jsonObject) {
        this.records = new ArrayList<Record>(1);
        // The module parameter is not read; the field is always ADMIN_OPERATION.
        this.module = Modules.ADMIN_OPERATION;
        this.operation = operation;
        // Skipped input leaves an empty list, a null status and code 0.
        if (jsonObject != null && HelpDeskUtil.stringValidate(operation)) {
            this.jsonObject = jsonObject;
            this.records = this.getParsedRecords();
        }
    }

    private List<Record> getParsedRecords() {
        List<Record> toReturn = new ArrayList<Record>();
        if (!this.jsonObject.has("list_info")) {
            Record record = null;
            if (this.operation.equals(HelpDeskConstants.AdminOperation.template.toString())) {
                // The template operation reads the request_template key with the plain converter,
                // while the request_template operation below uses the SDPV3 converter on the same
                // key.
                record = SDPODJsonUtil.getJSONResponseAsRecord(HelpDeskConstants.AdminOperation.request_template.toString(), this.jsonObject);
                toReturn.add(record);
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.request_template.toString())) {
                record = SDPODJsonUtil.getJSONResponseAsRecordSDPV3(HelpDeskConstants.AdminOperation.request_template.toString(), this.jsonObject);
                toReturn.add(record);
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.sdpop_mandatory_fields.toString())) {
                record = SDPODJsonUtil.getMandatoryFieldsFromTemplate(this.jsonObject);
                toReturn.add(record);
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.mandatory_fields.toString())) {
                // mandatory_fields reads the same request_template key through
                // getJSONObjectAsRecord.
                record = SDPODJsonUtil.getJSONObjectAsRecord(HelpDeskConstants.AdminOperation.request_template.toString(), this.jsonObject);
                toReturn.add(record);
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.technician.toString())) {
                // The technician operation reads the "group" key and returns the group's
                // "technicians" records flattened into the list, not the group record itself; a
                // missing or empty list adds nothing.
                record = SDPODJsonUtil.getJSONResponseAsRecord(HelpDeskConstants.AdminOperation.group.toString(), this.jsonObject);
                final List<Record> recordList = (List<Record>)record.getAttribute("technicians");
                if (recordList != null && !recordList.isEmpty()) {
                    toReturn.addAll(recordList);
                }
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.technician_group.toString())) {
                // Same flattening as for technician, but read from support_group through the SDPV3
                // converter.
                record = SDPODJsonUtil.getJSONResponseAsRecordSDPV3(HelpDeskConstants.AdminOperation.support_group.toString(), this.jsonObject);
                final List<Record> recordList = (List<Record>)record.getAttribute("technicians");
                if (recordList != null && !recordList.isEmpty()) {
                    toReturn.addAll(recordList);
                }
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.logged_in_tech.toString())) {
                // logged_in_tech returns the single record under the technician key.
                record = SDPODJsonUtil.getJSONResponseAsRecord(HelpDeskConstants.AdminOperation.technician.toString(), this.jsonObject);
                toReturn.add(record);
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.udf_fields.toString())) {
                record = SDPODJsonUtil.getJSONResponseAsRecordSDPV3(HelpDeskConstants.AdminOperation.metainfo.toString(), this.jsonObject);
                toReturn.add(record);
            }
            else if (this.operation.equals(HelpDeskConstants.AdminOperation.enable_integration.toString())) {
                // This record is not added to the list; it only supplies the message below, so the
                // list stays empty.
                record = SDPODJsonUtil.getJSONResponseAsRecord("integration", this.jsonObject);
            }
            // Success and 200 are set for every single-object reply without checking its content,
            // even for an operation matched by no branch, where record stays null and message
            // stays null.
            this.status = "Success";
            this.statusCode = 200;
            if (record != null) {
                this.message = (String)record.getAttribute("response_status#status");
            }
        }
        else if (this.operation.equals(HelpDeskConstants.AdminOperation.portals.toString())) {
            // Portals become one record whose "nameToRecordMap" maps each portal's name to its
            // record; status and code stay unset.
            final Record rec = new Record(true);
            final Map<String, Record> map = new HashMap<String, Record>();
            SDPODJsonUtil.getJSONResponseAsRecordMap(map, HelpDeskConstants.AdminOperation.portals.toString(), SDPODJsonKeys.name.toString(), this.jsonObject);
            rec.setAttribute("nameToRecordMap", map);
            toReturn.add(rec);
        }
        else if (this.operation.equals(HelpDeskConstants.AdminOperation.association_types.toString()) || this.operation.equals(HelpDeskConstants.AdminOperation.relationship_types.toString())) {
            // These operations replace the list with the helper's records read under the
            // operation's own name.
            toReturn = SDPODJsonUtil.getJSONAsRecordList(this.operation.toString(), this.jsonObject);
        }
        else {
            try {
                // Any other list reply is wrapped in one record; a JSONException is printed and
                // leaves the list empty.
                final Record record = SDPODJsonUtil.getListOfRecords(this.jsonObject);
                toReturn.add(record);
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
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
