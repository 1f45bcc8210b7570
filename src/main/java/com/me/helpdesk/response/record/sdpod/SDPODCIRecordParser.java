/*
 * Converts CI operation responses into records, choosing the conversion by the operation name.
 * zipUpload and zipPoll read the "import" key. zipImportHistory, add and update wrap the whole
 * body with getListOfRecords. read builds a bimap from the cmdb array, and delete depends on an
 * integration setting. Nothing in this class assigns statusCode or status, and message and created
 * date are always null. An operation that matches no branch gives an empty list.
 */
package com.me.helpdesk.response.record.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SDPODCIRecordParser implements RecordParser, HelpDeskConstants {
    protected String operation;
    int statusCode;
    List<Record> records;
    public JSONObject jsonObject;
    private String status;

    public SDPODCIRecordParser(final String operation, final JSONObject object) {
        this.records = new ArrayList<Record>(1);
        this.operation = operation;
        // A null object or an invalid operation leaves records as the empty list.
        if (object != null && HelpDeskUtil.stringValidate(operation)) {
            this.jsonObject = object;
            this.records = this.getParsedRecords();
        }
    }

    private List<Record> getParsedRecords() {
        final List<Record> toReturn = new ArrayList<Record>();
        // The two zip upload and poll operations skip this dispatch and go to the "import" branch
        // at the end.
        if (!HelpDeskConstants.Operation.zipUpload.toString().equals(this.operation) && !HelpDeskConstants.Operation.zipPoll.toString().equals(this.operation)) {
            if (HelpDeskConstants.Operation.zipImportHistory.toString().equals(this.operation)) {
                try {
                    final Record record = SDPODJsonUtil.getListOfRecords(this.jsonObject);
                    toReturn.add(record);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (HelpDeskConstants.Operation.read.toString().equals(this.operation)) {
                final Record rec = new Record(true);
                // One record whose "BIMAP" attribute is built by getBiMapFromJSONArray from the
                // cmdb array using the name and id keys.
                rec.setAttribute("BIMAP", SDPODJsonUtil.getBiMapFromJSONArray(SDPODJsonKeys.name.toString(), SDPODJsonKeys.id.toString(), SDPODJsonKeys.cmdb.toString(), this.jsonObject, true));
                toReturn.add(rec);
            }
            else if (HelpDeskConstants.Operation.add.toString().equals(this.operation) || HelpDeskConstants.Operation.update.toString().equals(this.operation)) {
                try {
                    final Record record = SDPODJsonUtil.getListOfRecords(this.jsonObject);
                    toReturn.add(record);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (HelpDeskConstants.Operation.delete.toString().equals(this.operation)) {
                try {
                    // The setting comes from the mediator's additional map and is compared
                    // case-insensitively, so "TRUE" also counts; a failure anywhere in that lookup
                    // is printed and falls through to the response_status path.
                    final boolean isCmdbV3 = "true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegV3CMDB"));
                    if (isCmdbV3) {
                        final Record record = SDPODJsonUtil.getListOfRecords(this.jsonObject);
                        toReturn.add(record);
                        // The early return keeps the response_status list below from being built
                        // for this case.
                        return toReturn;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Without that setting, the result is the records under response_status, not
                // toReturn.
                return SDPODJsonUtil.getJSONAsRecordList(SDPODJsonKeys.response_status.toString(), this.jsonObject);
            }
        }
        else {
            // Zip upload and poll replies are read from the "import" key as one record.
            final Record record = SDPODJsonUtil.getJSONResponseAsRecord("import", this.jsonObject);
            toReturn.add(record);
        }
        return toReturn;
    }

    @Override
    public List<Record> getRecords() {
        return this.records;
    }

    /**
     * Returns 0, since this class never assigns statusCode.
     */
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
        return null;
    }

    @Override
    public String getCreatedDate() {
        return null;
    }
}
