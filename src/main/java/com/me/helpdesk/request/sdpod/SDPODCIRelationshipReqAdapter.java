/*
 * Builds the URL, HTTP method and request body for configuration item relationship calls against
 * v3 API paths, one instance per CIRelationShip. The constructor computes the URL from the
 * relationship's operation before storing the relationship. Later, getInputData and getMethod
 * switch on that same operation, so URL, verb and body follow one value. Add sends a JSON body
 * naming the source CI, its type, a relationship type and one related CI. zipUpload sends a file
 * path to an upload URL, while zipPoll, zipImportHistory and delete address a job, the import
 * history or one CI's relationships.
 */
package com.me.helpdesk.request.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.request.AbstractRequestAdapter;
import com.me.helpdesk.request.HelpDeskRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The add request body is built like this:
 * source --> source citype
 * related_ci--> id should be chossen from related ci
 * related_citype--> from related ci
 * relationship_type-->from field relationship type
 */
public class SDPODCIRelationshipReqAdapter extends AbstractRequestAdapter {

    /**
     * Upload endpoint. getURL appends UPLOADS_INPUT to it as a URL-encoded input_data query
     * parameter, so the import settings travel in the URL while the request body carries the file
     * path.
     */
    private static final String UPLOADS_API = "/api/v3/imports/_uploads";

    /**
     * Import settings sent with every zip upload. They are only ever URL-encoded here and never
     * parsed, so the unquoted keys are passed through exactly as written.
     */
    private static final String UPLOADS_INPUT = "{import: {mode: \"INTEGRATION\","
        + "module: \"CMDB_INTEGRATION\", "
        + "addl_job_details:{\"data_source_name\":\"APM\","
        + "\"is_already_migrated\":\"false\"}" + "}" + "}";
    /**
     * Base path for polling one import job: getURL adds a slash and the JOB_ID attribute, so
     * JOB_ID 42 gives /api/v3/imports/42.
     */
    private static final String IMPORT="/api/v3/imports";
    private static final String IMPORT_HISTORY="/api/v3/import_history";
    /**
     * Set once by the constructor and read by getInputData() and getMethod(), which both go by its
     * operation at call time.
     */
    CIRelationShip ciRelationShip = null;
    
    public SDPODCIRelationshipReqAdapter(final CIRelationShip ciRelationShip, String technKey) {
        // getURL is static because it must run inside the super call, before this object or its
        // field exists.
        super(SDPODCIRelationshipReqAdapter.getURL(ciRelationShip), HelpDeskConstants.Modules.CI_RELATIONSHIP, ciRelationShip.getOperation()
                .toString(), "json", technKey);
        this.ciRelationShip = ciRelationShip;
    }

    public String getInputData(final CIRelationShip ciRelationShip) {
        String inputData = null;
        switch (ciRelationShip.getOperation()) {
            case add:
                inputData = getInputDataForAddRelationShip(ciRelationShip);
                break;
            case zipUpload:
                // For uploads the body is the FILE_PATH attribute as plain text, not JSON, so
                // FILE_PATH must be set before this call.
                inputData = ciRelationShip.getAttribute("FILE_PATH").toString();
                break;
            case zipImportHistory:
                inputData= getInputDataForZipUploadHistory(ciRelationShip);
                break;
            case delete:
                inputData = getInputDataForDeleteRelationShip(ciRelationShip);
                break;
            case read:
            default:
                // zipPoll and update also land here and send an empty string, since a poll is
                // fully described by its URL.
                inputData = "";
                break;
        }
        return inputData;
    }

    /**
     * Chooses the path by comparing operation names as strings. Only zipUpload, zipPoll,
     * zipImportHistory and delete get a path here, and any other operation returns null. For
     * delete, CITYPE Server with CI id 7 gives /api/v3/cmdb/Server/7/ci_relationships.
     */
    private static String getURL(final CIRelationShip ciRelationShip) {
        String url = null;

        if (HelpDeskConstants.Operation.zipUpload.toString().equals(ciRelationShip.getOperation().toString())) {
            try {
                url = (new StringBuilder()).append(UPLOADS_API).append("?input_data=")
                        .append(URLEncoder.encode(UPLOADS_INPUT, "utf-8")).toString();
            } catch (UnsupportedEncodingException e) {
                // Java guarantees UTF-8 support, so this branch is not expected to run; if it did,
                // the URL would stay null.
                e.printStackTrace();
            }
        } else if (HelpDeskConstants.Operation.zipPoll.toString().equals(ciRelationShip.getOperation().toString())) {
            url = (new StringBuilder()).append(IMPORT).append("/").append(ciRelationShip.getAttribute("JOB_ID"))
                    .toString();
        } else if (HelpDeskConstants.Operation.zipImportHistory.toString()
                .equals(ciRelationShip.getOperation().toString())) {
            url =IMPORT_HISTORY ;
        } else if (HelpDeskConstants.Operation.delete.toString().equals(ciRelationShip.getOperation().toString())) {
            url= (new StringBuilder()).append("/api/v3/cmdb/").append(ciRelationShip.getAttribute("CITYPE"))
                    .append("/").append(ciRelationShip.getCiID()).append("/ci_relationships").toString();
        }

        return url;
    }

    @Override
    public String getInputData() {
        return getInputData(ciRelationShip);
    }

    /**
     * Builds a list_info query for import history: at most 100 rows, filtered by a like condition
     * on job_id.id against the single JOB_ID. start_index is added only when the caller set it,
     * which lets later pages be requested. Any exception is printed, and whatever was built so far
     * is returned.
     */
    private static String getInputDataForZipUploadHistory(CIRelationShip ciRelationShip) {
        JSONObject outerJson = new JSONObject();
        try {
            JSONObject listInfo = new JSONObject();
            listInfo.put(HelpDeskConstants.SDPODJsonKeys.row_count.toString(), 100);
            JSONArray jobId = new JSONArray();
            jobId.put(ciRelationShip.getAttribute("JOB_ID"));
    
            listInfo.put(HelpDeskConstants.SDPODJsonSearchKeys.search_criteria.toString(),
                    SDPODCIAdapter.getSearchCondition(HelpDeskConstants.SDPODJsonSearchKeys.like.toString(), 
                                                                    "job_id.id",
                                                                    jobId, null));
            if(ciRelationShip.getAttribute(HelpDeskConstants.SDPODJsonKeys.start_index.toString()) != null) {
                listInfo.put(HelpDeskConstants.SDPODJsonKeys.start_index.toString(), ciRelationShip.getAttribute(HelpDeskConstants.SDPODJsonKeys.start_index.toString()));
            }
            outerJson.put(HelpDeskConstants.SDPODJsonKeys.list_info.toString(), listInfo);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return outerJson.toString();
    }
    /**
     * The source and source_citype come from the relationship's own CI id and CITYPE attribute.
     * relationship_type carries the type name plus the inverse_name attribute.
     */
    private static String getInputDataForAddRelationShip(CIRelationShip ciRelationShip) {
        JSONObject outerJson = new JSONObject();
        try {

            JSONObject relaionshipType = new JSONObject();
            JSONObject sourceCI = new JSONObject();
            JSONObject relatedCI = new JSONObject();
            JSONObject sourceCIType = new JSONObject();
            JSONObject relatedCIType = new JSONObject();

            sourceCI.put("id", ciRelationShip.getCiID());
            outerJson.put("source", sourceCI);
            sourceCIType.put("name", ciRelationShip.getAttribute("CITYPE"));
            outerJson.put("source_citype", sourceCIType);

            relaionshipType.put("name", ciRelationShip.getRelationShiptype());
            relaionshipType.put("inverse_name", ciRelationShip.getAttribute("inverse_name"));
            outerJson.put("relationship_type", relaionshipType);

            // With no related CIs the body is sent without related_ci and related_citype keys.
            if (ciRelationShip.getRelatedCIsMap() != null && !ciRelationShip.getRelatedCIsMap().isEmpty()) {
                Collection<RelatedCIs> relatedCIs = ciRelationShip.getRelatedCIsMap().values();
                for (RelatedCIs relCIs : relatedCIs) {
                    if (relCIs.getRelatedCIs() != null && !relCIs.getRelatedCIs().isEmpty()) {

                        for (Iterator<Map.Entry<String, Map<String, String>>> mapIterrator = relCIs.getRelatedCIs()
                                .entrySet().iterator(); mapIterrator.hasNext();) {
                            Map.Entry<String, Map<String, String>> entry = mapIterrator.next();
                            String relCiId = entry.getValue().get("CIID");
                            relatedCI.put("id", relCiId);
                            outerJson.put("related_ci", relatedCI);
                            relatedCIType.put("name", entry.getValue().get("CITYPE"));
                            outerJson.put("related_citype", relatedCIType);
                            // The break leaves only the inner loop, so each group contributes just
                            // its first entry and overwrites the same two objects. With groups
                            // G1{a,b} and G2{c}, the body ends up with c's CIID and CITYPE.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outerJson.toString();
    }

    private static String getInputDataForDeleteRelationShip(CIRelationShip ciRelationShip){
        // Delete sends only the relationship type name as body text, because the CI itself is
        // named in the URL.
        return ciRelationShip.getRelationShiptype(); 
    }

    public HelpDeskRequest getHelpDeskRequest() {
        return null;
    }

    /**
     * Operations are compared by name. read, zipPoll and zipImportHistory use GET; add and
     * zipUpload use POST; update uses PUT; delete uses DELETE; anything else falls back to GET.
     */
    private HelpDeskConstants.Method getMethod(final HelpDeskConstants.Operation operation) {
        if (HelpDeskConstants.Operation.read.toString().equals(operation.toString())
                || HelpDeskConstants.Operation.zipPoll.toString().equals(operation.toString())
                || HelpDeskConstants.Operation.zipImportHistory.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.GET;
        }
        else if (HelpDeskConstants.Operation.add.toString().equals(operation.toString())|| HelpDeskConstants.Operation.zipUpload.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.POST;
        }
        if (HelpDeskConstants.Operation.update.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.PUT;
        }
        if (HelpDeskConstants.Operation.delete.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.DELETE;
        }
        return HelpDeskConstants.Method.GET;
    }

    @Override
    public HelpDeskConstants.Method getMethod() {
        return getMethod(this.ciRelationShip.getOperation());
    }
}
