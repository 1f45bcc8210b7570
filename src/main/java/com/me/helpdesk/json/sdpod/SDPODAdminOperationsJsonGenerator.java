/*
 * Builds the JSON request body string for an admin lookup described by an AdminOperationObject.
 * getAdminOperationJson picks a branch by the operation name and, for most branches, reads one
 * attribute as the search value. It then hands that value to getInnerJsonObject, which wraps at
 * most one search_criteria together with paging under list_info. Portal validation and integration
 * enabling use their own builders instead. All methods are static and share no state, so they can
 * be called in any order.
 */
package com.me.helpdesk.json.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.sdpod.SDPODCIAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPODAdminOperationsJsonGenerator {
	
	/**
	 * Returns null when adminOperationObject is null. Returns "" when the operation is one of the
	 * excluded ones listed in the last condition, or when a builder returned null after a
	 * JSONException. Otherwise it returns the JSON text.
	 */
	@SuppressWarnings("unchecked")
	public static String getAdminOperationJson(AdminOperationObject adminOperationObject) {
		String toReturn = null;
		JSONObject innerJson = null;
		if(adminOperationObject != null) {
			Object startIndexObj = adminOperationObject.getAttribute("start_index");
			// start_index defaults to 1 when the attribute is absent. A stored value that is not
			// an Integer fails this cast with a ClassCastException.
			int startIndex = (startIndexObj == null) ? 1 : (int) startIndexObj;
			
			if(HelpDeskConstants.AdminOperation.subcategory.equals(adminOperationObject.getAdminOperation())) {
				String categoryId = (String) adminOperationObject.getAttribute("CATEGORYID");
				// For example, CATEGORYID "5" with no start_index gives
				// {"list_info":{"search_criteria":{"condition":"is","field":"category","value":"5"},"row_count":100,"start_index":1}}.
				innerJson = getInnerJsonObject("is","category",categoryId, startIndex);
			}
			else if(HelpDeskConstants.AdminOperation.item.equals(adminOperationObject.getAdminOperation())) {
				String subCategoryId = (String) adminOperationObject.getAttribute("SUBCATEGORYID");
				innerJson = getInnerJsonObject("is","subcategory",subCategoryId, startIndex);
			}
			else if(HelpDeskConstants.AdminOperation.assets.equals(adminOperationObject.getAdminOperation())) {
				String assetName = (String) adminOperationObject.getAttribute("ASSET_NAME");
				// Asset and site names are matched with "eq", while category and subcategory ids
				// use "is".
				innerJson = getInnerJsonObject("eq","name", assetName, startIndex);
			}
			else if(HelpDeskConstants.AdminOperation.sites.equals(adminOperationObject.getAdminOperation())) {
				String siteName = (String) adminOperationObject.getAttribute("SITENAME");
				innerJson = getInnerJsonObject("eq","name",siteName, startIndex);
			}
			else if(HelpDeskConstants.AdminOperation.technician_group.equals(adminOperationObject.getAdminOperation())){
				String supportGroupId = (String) adminOperationObject.getAttribute("SUPPORTGROUPID");
				innerJson = getInnerJsonObject("eq","support_group",supportGroupId, startIndex);
			}
			else if(HelpDeskConstants.AdminOperation.portals.equals(adminOperationObject.getAdminOperation())) {
				// The portal name is read under the name key of SDPODJsonKeys, not under an
				// upper-case attribute like the other branches.
				innerJson = getInputForPortalValidation((String) adminOperationObject.getAttribute(HelpDeskConstants.SDPODJsonKeys.name.toString()));
			}
			// Integration related input json
			else if (HelpDeskConstants.AdminOperation.get_integrations.equals(adminOperationObject.getAdminOperation())){
				// The integration list is always filtered to the fixed name "APM", whatever
				// attributes are set.
				innerJson = getInnerJsonObject("is","name","APM", startIndex);	//No I18N
			}
			else if (HelpDeskConstants.AdminOperation.enable_integration.equals(adminOperationObject.getAdminOperation())){
				innerJson = getInputForEnableIntegration();
			} else if (HelpDeskConstants.AdminOperation.groups_default_settings.equals(adminOperationObject.getAdminOperation())) {
				// These three default lookups search on fixed literal values, so they ignore every
				// attribute except start_index.
				innerJson = getInnerJsonObject("is","site.name", "-1", startIndex);
			} else if (HelpDeskConstants.AdminOperation.sdpop_default_template.equals(adminOperationObject.getAdminOperation())) {
				innerJson = getInnerJsonObject("is","name", "Default Request", startIndex);
		    } else if (HelpDeskConstants.AdminOperation.sdpcloud_default_template.equals(adminOperationObject.getAdminOperation())) {
				innerJson = getInnerJsonObject("is","is_default", "true", startIndex);
		    } else if (!(HelpDeskConstants.AdminOperation.request_template.equals(adminOperationObject.getAdminOperation()) || 
		    		HelpDeskConstants.AdminOperation.udf_fields.equals(adminOperationObject.getAdminOperation()) || 
		    		(HelpDeskConstants.AdminOperation.technician.equals(adminOperationObject.getAdminOperation()) && adminOperationObject.getAttribute("SUPPORTGROUPID")!= null) || 
		    		(HelpDeskConstants.AdminOperation.template.equals(adminOperationObject.getAdminOperation()) && adminOperationObject.getAttribute("REQUEST_TEMPLATE_ID")!= null) || 
		    		HelpDeskConstants.AdminOperation.logged_in_tech.equals(adminOperationObject.getAdminOperation()) ||
		    		HelpDeskConstants.AdminOperation.mandatory_fields.equals(adminOperationObject.getAdminOperation()) || 
		    		HelpDeskConstants.AdminOperation.sdpop_mandatory_fields.equals(adminOperationObject.getAdminOperation()))) {
		    	// This is reached by any operation not matched above and not excluded. Technician
		    	// and template are excluded only when their id attribute is set, so without it
		    	// they land here. Because the value is null, the body holds only paging, for
		    	// example {"list_info":{"row_count":100,"start_index":1}}.
		    	innerJson = getInnerJsonObject("","", null, startIndex);
		    }
		    
			toReturn = innerJson != null ? innerJson.toString() : "";
		}
		return toReturn;
	}

	/**
	 * Builds {"list_info":{...}} with row_count fixed at 100 and the given start_index.
	 * search_criteria is added only when value is non-null and non-empty, so an empty string
	 * behaves like no filter. Returns null only if a JSONException occurs.
	 */
	private static JSONObject getInnerJsonObject(String condition,
			String field, String value, int startIndex) {
		JSONObject returnJSON  = new JSONObject();
		JSONObject inputJSON = new JSONObject();
		JSONObject innerJson = new JSONObject();
		try {
			if(value != null && !value.isEmpty()) {
				innerJson.put("condition", condition);
				innerJson.put("field", field);
				innerJson.put("value", value);
				inputJSON.put("search_criteria", innerJson);
			}
          inputJSON.put("row_count",100); 
          inputJSON.put("start_index", startIndex);
          returnJSON.put("list_info", inputJSON);
          return returnJSON;
		}
        catch(JSONException je){
               je.printStackTrace();
        }
		return null;
	}
	
	
	/**
	 * Builds the input that enables an integration.
	 * @return JSONObject
	 */
	private static JSONObject getInputForEnableIntegration(){
	       // Produces {"integration":{"is_enabled":true}}, or null if a put fails.
	       JSONObject toReturn = null;
	       try{//No I18N
	    	   JSONObject integration = new JSONObject();
	    	   integration.put("is_enabled",true);//No I18N
	           toReturn = new JSONObject();
	           toReturn.put("integration", integration);//No I18N
	       } catch (JSONException je){
	             je.printStackTrace();
	       }
	       return toReturn;
	}
	/**
	 * @param portalName
	 * @return JSONObject
	 */
    private static JSONObject getInputForPortalValidation(String portalName){
           // Builds a list_info whose search_criteria is an array of two conditions: name is
           // portalName, and department_type like "ITDESK". The second condition is given the
           // "and" argument and the first gets null. Unlike getInnerJsonObject, no row_count or
           // start_index is added.
           JSONObject toReturn = null;
           try
           {
                  JSONArray search_criteria = new JSONArray();
                  search_criteria.put(SDPODCIAdapter.getSearchCondition("is","name",new JSONArray().put(portalName),null));
                  search_criteria.put(SDPODCIAdapter.getSearchCondition("like","department_type",new JSONArray().put("ITDESK"),"and"));
                  JSONObject searchObj = new JSONObject();
                  searchObj.put("search_criteria", search_criteria);
                  toReturn = new JSONObject();
                  toReturn.put("list_info", searchObj);
            }
            catch (JSONException je){
                  je.printStackTrace();
            }
           return toReturn;
    }
}
