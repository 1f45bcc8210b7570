/*
 * Builds CMDB configuration-item requests for add, update, read, delete and import jobs. The
 * constructor derives the URL from the composite's operation. `getInputData` routes the same
 * operation to a body builder, and `getMethod` maps it to an HTTP verb. All three read shared
 * state from the composite: its operation, its CI list and attributes such as TYPE_API_NAME,
 * JOB_ID, CI_TYPE_OBJ, FILE_PATH and the id list. The JSON builders catch their exceptions, print
 * them and return whatever JSON was built up to that point.
 */
package com.me.helpdesk.request.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.constants.HelpDeskConstants.Method;
import com.me.helpdesk.constants.HelpDeskConstants.Modules;
import com.me.helpdesk.constants.HelpDeskConstants.Operation;
import com.me.helpdesk.constants.HelpDeskConstants.SDPODCIJsonKeys;
import com.me.helpdesk.constants.HelpDeskConstants.SDPODJsonKeys;
import com.me.helpdesk.constants.HelpDeskConstants.SDPODJsonSearchKeys;
import com.me.helpdesk.constants.HelpDeskConstants.SDPODUdfKeys;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.request.AbstractRequestAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPODCIAdapter extends AbstractRequestAdapter{

	private static final String CMDB_URL = "/api/v3/cmdb";
	private static final String UPLOADS_API = "/api/v3/imports/_uploads";
	/**
	 * A fixed import descriptor written with unquoted keys; `getURL` URL-encodes it into the
	 * `input_data` query parameter of the zip upload request.
	 */
	private static final String UPLOADS_INPUT = "{import: {mode: \"INTEGRATION\",module: \"CMDB_INTEGRATION\", addl_job_details:{\"data_source_name\":\"APM\"}}}";
	private static final String IMPORT = "/api/v3/imports";
	private static final String IMPORT_HISTORY = "/api/v3/import_history";
	/**
	 * Assigned in the constructor; `getInputData` and `getMethod` read its operation on each call.
	 */
	ConfigurationItemComposite ciComp = null;
	
	
	public SDPODCIAdapter(ConfigurationItemComposite ciComp, String technKey) {

		// `getURL` is static because it must run before `super` completes; an operation it does
		// not match gives a null URL.
		super(getURL(ciComp), Modules.CI, ciComp.getOperation().toString(), "json", technKey);
		this.ciComp = ciComp;
	}

	/**
	 * Builds a `list_info` that asks for name, id and ci_type. The first criterion matches the CI
	 * type or any of its ancestors, with a child condition on CI names. A second criterion, added
	 * only when some CI has a CIID, matches the exact type with a child condition on those ids.
	 */
	private static String getInputDataForGet(ConfigurationItemComposite ciComposite)
	{
		// If CI_TYPE_OBJ is absent, the ancestor loop adds no type names. Any exception in the try
		// block is printed, and the partly built `outerJson` is returned.
		ConfigurationItemType ciType = (ConfigurationItemType)ciComposite.getAttribute("CI_TYPE_OBJ");
		JSONObject outerJson = new JSONObject();
		try
		{	
			JSONObject list_info = new JSONObject();
			JSONArray arrayValues = new JSONArray();
			arrayValues.put(SDPODJsonKeys.name.toString());
			arrayValues.put(SDPODJsonKeys.id.toString());
			arrayValues.put(SDPODJsonKeys.ci_type.toString());
			list_info.put(SDPODJsonKeys.fields_required.toString(), arrayValues);
			arrayValues = new JSONArray();
			JSONArray ciIds = new JSONArray();
			for(ConfigurationItem ci : ciComposite.getCis()) {

				StringBuffer ciName = new StringBuffer(ci.getCiName());
				arrayValues.put(ciName.toString());
				//Hybridity ciName = ciName_id .
				if( ! ciName.toString().endsWith("_"+ci.getAttribute("RESOURCEID"))) {  //No I18N
	
					arrayValues.put(ciName.append("_").append(ci.getAttribute("RESOURCEID")).toString()); //No I18N
				}
				if(ci.getAttribute("CIID")!=null)  {
				
					// CIID must be stored as a `Long`; any other type throws and is caught by the
					// outer catch.
					ciIds.put((Long)ci.getAttribute("CIID"));
				}
			}
			JSONObject childCondition = getSearchCondition(
					SDPODJsonSearchKeys.is.toString(), 
					SDPODJsonKeys.name.toString(), 
					arrayValues, 
					SDPODJsonSearchKeys.and.toString());
			// the CI type and all of its parent types
			arrayValues = new JSONArray();
			ConfigurationItemType currentType = ciType;
			// Climbs the parent chain until it reaches null. A type with a parent and a
			// grandparent therefore adds three names.
			while(currentType!=null){
				arrayValues.put(currentType.getCiType());
				currentType = currentType.getParentCIType();
			}
			JSONArray search_criteria = new JSONArray();
			search_criteria.put(getSearchCondition(
					SDPODJsonSearchKeys.is.toString(), 
					"ci_type.name", 
					arrayValues,
					null).put(
					SDPODJsonSearchKeys.children.toString(), 
					new JSONArray().put(childCondition)));
			
			// The id criterion carries logical operator "or", so a CI can match by id even when no
			// name matches.
			if(ciIds.length()>0){
				
				childCondition = getSearchCondition(
						SDPODJsonSearchKeys.is.toString(), 
						SDPODJsonKeys.id.toString(), 
						ciIds, 
						SDPODJsonSearchKeys.and.toString());
				
				search_criteria.put(getSearchCondition(
						SDPODJsonSearchKeys.is.toString(), 
						"ci_type.name", 
						new JSONArray().put(ciType.getCiType()), 
						SDPODJsonSearchKeys.or.toString()).put(
						SDPODJsonSearchKeys.children.toString(), 
						new JSONArray().put(childCondition)));
			}
			list_info.put(
					SDPODJsonSearchKeys.search_criteria.toString(), 
					search_criteria);
			outerJson.put(SDPODJsonKeys.list_info.toString(), list_info);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return outerJson.toString();
	}


	/**
	 * The body is keyed by the CI's type string and holds the "Name" mandatory field as its name.
	 * All free-form fields go under `ci_attributes`, which is omitted when there are none. A
	 * data-source array and a source id are attached only when DATASOURCE is set.
	 */
	public static String getInputData(ConfigurationItem ci) {

		JSONObject outerJson = new JSONObject();
		try
		{
			
			JSONObject ciDetails = new JSONObject(); 
			// With org.json, `put` with a null value leaves the key out, so a CI with no "Name"
			// entry gets no name key.
			ciDetails.put(SDPODJsonKeys.name.toString(), ci.getMandatoryFields().get("Name"));
			
			JSONObject attributes = new JSONObject();
			for(Map.Entry<String, String> field : ci.getFields().entrySet()) {
				
				attributes.put(field.getKey(), field.getValue());
			}
			if(attributes.length() > 0 ) {
				
				ciDetails.put(SDPODUdfKeys.ci_attributes.toString(), attributes);
			}
			outerJson.put(ci.getCiType(), ciDetails);
			
			if(ci.getAttribute("DATASOURCE")!= null){
				JSONObject data_source = new JSONObject();
				data_source.put(SDPODCIJsonKeys.source_name.toString() , (String) ci.getAttribute("DATASOURCE"));
				// `String.valueOf` turns a missing SOURCEID into the text "null", here and again
				// for the top-level id.
				data_source.put(SDPODCIJsonKeys.source_id.toString() , String.valueOf(ci.getAttribute("SOURCEID")));
				if(ci.getAttribute("INSTANCEID")!=null) {
					data_source.put(SDPODCIJsonKeys.instance_id.toString() , String.valueOf(ci.getAttribute("INSTANCEID")));
				}
				ciDetails.put(SDPODJsonKeys.id.toString() ,  String.valueOf(ci.getAttribute("SOURCEID")));
				ciDetails.put(SDPODCIJsonKeys.data_source.toString() , new JSONArray().put(data_source) );
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return outerJson.toString();
	}


	/**
	 * Passes the caller-prepared `ids` attribute through unchanged as the delete body.
	 */
	private static String getInputDataForDelete(ConfigurationItemComposite ciComp)
	{
		return (String) ciComp.getAttribute(SDPODCIJsonKeys.ids.toString());
	}
	
	private static String getInputDataForZipUploadHistory(ConfigurationItemComposite ciComp) {
		
		JSONObject outerJson = new JSONObject();
		try {
			
			JSONObject listInfo = new JSONObject();
			// Asks for at most 100 history rows per call. An optional start_index lets a caller
			// page through larger job histories.
			listInfo.put(SDPODJsonKeys.row_count.toString(), 100);
			JSONArray jobId = new JSONArray();
			jobId.put(ciComp.getAttribute("JOB_ID"));
			// Matches history rows whose job_id.id is like the single JOB_ID, with no logical
			// operator.
			listInfo.put(SDPODJsonSearchKeys.search_criteria.toString(), getSearchCondition(SDPODJsonSearchKeys.like.toString(), "job_id.id", jobId, null));
			if(ciComp.getAttribute(SDPODJsonKeys.start_index.toString()) != null) {
				
				listInfo.put(SDPODJsonKeys.start_index.toString(), ciComp.getAttribute(SDPODJsonKeys.start_index.toString()));
			}
			outerJson.put(SDPODJsonKeys.list_info.toString(), listInfo);
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
		return outerJson.toString();
	}
	
	/**
	 * Add and update send only the first CI, so an empty list throws `IndexOutOfBoundsException`.
	 * zipUpload passes the file path as its input data. zipPoll and any other unmatched operation
	 * have no body.
	 */
	private static String getInputData(ConfigurationItemComposite ciComp)
	{
		String inputData = null;
		switch(ciComp.getOperation())
		{
			case add :
			case update: //No I18N
				inputData = getInputData(ciComp.getCis().get(0));
				break;

			case read : 
				inputData = getInputDataForGet(ciComp);
				break;
			case delete : 
				inputData = getInputDataForDelete(ciComp);
				break;
			case zipUpload :
				inputData = (String) ciComp.getAttribute("FILE_PATH");
				break;
			case zipImportHistory :
				inputData = getInputDataForZipUploadHistory(ciComp);
				break;
			default:
				inputData = null;
				break;
			
		}
		
		return inputData;
	}
	
	/**
	 * Returns the mutable object so callers can chain a `put` of `children` onto it; the logical
	 * operator is left out when it is null.
	 */
	public static JSONObject getSearchCondition(String condition, String field, JSONArray searchValues, String logicalOperator) throws JSONException
	{
		JSONObject toReturn = new JSONObject();
		toReturn.put(SDPODJsonSearchKeys.condition.toString(), condition);
		toReturn.put(SDPODJsonKeys.field.toString(), field);
		toReturn.put(SDPODJsonSearchKeys.values.toString(), searchValues);
		if(logicalOperator!=null) {
			toReturn.put(SDPODJsonSearchKeys.logical_operator.toString(), logicalOperator);
		}
		return toReturn;
	}
	
	/**
	 * Compares the operations by their string forms. Add with TYPE_API_NAME "ci_server" gives
	 * "/api/v3/cmdb/ci_server"; update adds "/" and the first CI's CIID. Read and delete share the
	 * bare CMDB URL, and zipPoll targets "/api/v3/imports/" plus JOB_ID.
	 */
	private static String getURL(ConfigurationItemComposite ciComp)
	{
		String url = null;
		
		if(HelpDeskConstants.Operation.add.toString().equals(ciComp.getOperation().toString()))	//No I18N
		{
			url = new StringBuffer(CMDB_URL).append("/").append(ciComp.getAttribute("TYPE_API_NAME")).toString();	//No I18N
		}
		else if (HelpDeskConstants.Operation.update.toString().equals(ciComp.getOperation().toString())) {	//No I18N
			
			url = new StringBuffer(CMDB_URL).append("/").append(ciComp.getAttribute("TYPE_API_NAME")).append("/").append(ciComp.getCis().get(0).getAttribute("CIID")).toString();	//No I18N
		}
		else if (HelpDeskConstants.Operation.zipUpload.toString().equals(ciComp.getOperation().toString())) {	//No I18N
			
			try {
				// UTF-8 is a charset every Java platform must support, so the catch is not
				// expected to run; if it did, the URL would stay null.
				url = new StringBuilder(UPLOADS_API).append("?input_data=").append(URLEncoder.encode(UPLOADS_INPUT,"utf-8")).toString();
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else if (Operation.zipPoll.toString().equals(ciComp.getOperation().toString())) {
			url = new StringBuilder(IMPORT).append("/").append(ciComp.getAttribute("JOB_ID")).toString();
		}
		else if (Operation.zipImportHistory.toString().equals(ciComp.getOperation().toString())) {
			url = IMPORT_HISTORY;
		}
		else if (HelpDeskConstants.Operation.read.toString().equals(ciComp.getOperation().toString()) || HelpDeskConstants.Operation.delete.toString().equals(ciComp.getOperation().toString())) {	//No I18N
			
			url = CMDB_URL;
		}
		return url;
	}
	
	
	/**
	 * Polling and history reads use GET, add and upload use POST, update uses PUT and delete uses
	 * DELETE. An unmatched operation defaults to GET.
	 */
	private Method getMethod(Operation operation) {
		if(Operation.read.toString().equals(operation.toString()) || Operation.zipPoll.toString().equals(operation.toString()) || Operation.zipImportHistory.toString().equals(operation.toString())) {	//No I18N
			
			return Method.GET;
		}
		else if(Operation.add.toString().equals(operation.toString())  || Operation.zipUpload.toString().equals(operation.toString())) {	//No I18N
			
			return Method.POST;
		}
		else if(Operation.update.toString().equals(operation.toString())) {	//No I18N
			
			return Method.PUT;
		}
		else if(Operation.delete.toString().equals(operation.toString())) {	//No I18N
			
			return Method.DELETE;
		}
		return Method.GET;
	}

	/**
	 * Routes to the body builder for the composite's current operation; the body is built again on
	 * each call.
	 */
	@Override
	public String getInputData() {
		return getInputData(ciComp);
	}
	
	
	/**
	 * The verb follows the composite's operation at call time, the same value that chose the URL
	 * at construction.
	 */
	@Override
	public Method getMethod() {
		return getMethod(ciComp.getOperation());
	}
}
