/*
 * Builds the JSON input string for MSP desk admin-operation requests. The output shape depends on
 * the operation enum in the AdminOperationObject and on the optional attributes ACCOUNTID, SITEID,
 * SUPPORTGROUPID, ASSET_NAME and start_index. Most list operations go through getInnerJsonObject,
 * which wraps at most one search criterion with a fixed page size of 100 and the start index. The
 * categories and support_group operations assemble their criteria with getSearchCondition instead.
 * A null object, or an operation with no branch, yields null.
 */
package com.me.helpdesk.json.mspdesk;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.JsonGenerator;
import com.me.helpdesk.object.AdminOperationObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPDeskAdminOperationsJsonGenerator {
	
	public static String getAdminOperationJson(AdminOperationObject adminOperationObject){
		// Equals on an enum constant with a null argument is false, so a null operation simply
		// matches no branch.
		final HelpDeskConstants.AdminOperation operationName = adminOperationObject == null ? null : adminOperationObject.getAdminOperation();
		String toReturn = null;
		if (adminOperationObject != null){
			JSONObject inputJson = new JSONObject();
			final Object startIndexObj = adminOperationObject.getAttribute("start_index");
			// startIndex defaults to 1 when start_index is absent. A value that is not an Integer
			// makes this cast throw ClassCastException.
			final int startIndex = startIndexObj == null ? 1 : ((Integer)startIndexObj);
			
			// The site and category operations build an account object through
			// JsonGenerator.getInputJson. Neither matches any branch of the chain below, so this
			// value is what gets returned. Without ACCOUNTID the result stays null.
			if(HelpDeskConstants.AdminOperation.site.equals(operationName) || HelpDeskConstants.AdminOperation.category.equals(operationName)) {
				if(adminOperationObject.getAttribute("ACCOUNTID") != null) {
					JSONObject innerJson = new JSONObject();
					String accountId = (String) adminOperationObject.getAttribute("ACCOUNTID");
					try {
						toReturn = JsonGenerator.getInputJson(innerJson.put("account", accountId));
					} catch (JSONException je) {
						je.printStackTrace();
						return null;				
					}
				}
			}
			
			if(HelpDeskConstants.AdminOperation.categories.equals(operationName)){
				String accountId = (String) adminOperationObject.getAttribute("ACCOUNTID");
				if(accountId != null) {
					try {
						// categories tied to the account, or available to all accounts
						JSONObject searchCondition = getSearchCondition("is", "associated_accounts", accountId, "and");
						JSONArray children = new JSONArray();
						// The child condition is nested under the account condition through the
						// children key, and each condition carries its own logical operator.
						JSONObject child = getSearchCondition("is", "all_accounts", "true", "or");
						children.put(child);
						searchCondition.put("children", children);
							
					    JSONObject list_info = new JSONObject();
					    list_info.put("search_criteria", searchCondition);
						list_info.put("start_index", startIndex);
						list_info.put("row_count", 100);
						inputJson.put("list_info", list_info);
						toReturn = inputJson.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					toReturn = getInnerJsonObject("is", "all_accounts", "true", startIndex).toString();
				}
				
			}else if(HelpDeskConstants.AdminOperation.sites.equals(operationName)){
				String accountId = (String) adminOperationObject.getAttribute("ACCOUNTID");
				if(accountId != null) {
					// Sites are filtered on account.name using the ACCOUNTID value. With no
					// account, the request has no search criteria and pages through every site.
					toReturn = getInnerJsonObject("is", "account.name", accountId, startIndex).toString();
				} else {
					toReturn = getInnerJsonObject("", "", null,startIndex).toString();
				}
			}else if(HelpDeskConstants.AdminOperation.accounts.equals(operationName)|| HelpDeskConstants.AdminOperation.subcategories.equals(operationName)|| HelpDeskConstants.AdminOperation.items.equals(operationName)|| HelpDeskConstants.AdminOperation.priorities.equals(operationName)|| HelpDeskConstants.AdminOperation.request_templates.equals(operationName)|| HelpDeskConstants.AdminOperation.statuses.equals(operationName)){
				// These operations never filter. For example, a startIndex of 1 gives a list_info
				// holding only row_count 100 and start_index 1.
				toReturn = getInnerJsonObject("", "", null,startIndex).toString();	
			}else if(HelpDeskConstants.AdminOperation.technician.equals(operationName)){
				String supportGroupId = (String) adminOperationObject.getAttribute("SUPPORTGROUPID");
				if(supportGroupId !=null){
					// Technicians are matched on support_group with "eq". An empty id also drops
					// the criterion, because getInnerJsonObject skips empty values.
					toReturn = getInnerJsonObject("eq", "support_group", supportGroupId, startIndex).toString();
				}else{
					toReturn = getInnerJsonObject("", "", null,startIndex).toString();	
				}
			}else if(HelpDeskConstants.AdminOperation.assets.equals(operationName)){
				String assetName = (String) adminOperationObject.getAttribute("ASSET_NAME");
				// A null or empty ASSET_NAME leaves out the search criteria, so assets are listed
				// unfiltered.
				toReturn = getInnerJsonObject("eq","name", assetName , startIndex).toString();
			}else if(HelpDeskConstants.AdminOperation.techgroup.equals(operationName)) {
				
				// The techgroup operation sends accountname and, only when an account is present,
				// sitename. A SITEID without ACCOUNTID is ignored. After a JSON error, the partly
				// filled object is still passed to getInputJson.
				Object accountId = adminOperationObject.getAttribute("ACCOUNTID");
				Object siteId = adminOperationObject.getAttribute("SITEID");
				if(accountId != null) {
					try {
						inputJson.put("accountname",(String) accountId);
						if(siteId != null) {
							inputJson.put("sitename",(String) siteId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				toReturn = JsonGenerator.getInputJson(inputJson);
			}else if(HelpDeskConstants.AdminOperation.support_group.equals(operationName)){
				
				Object siteId = adminOperationObject.getAttribute("SITEID");
				try {
					// Unlike getInnerJsonObject, search_criteria here is an array holding one
					// site.id condition with no logical operator. A non-String SITEID makes the
					// cast throw, the catch prints it, and the result stays null.
					JSONArray search_criteria = new JSONArray();
					search_criteria.put(getSearchCondition("is", "site.id", (String) siteId, null));
					JSONObject list_info = new JSONObject();
					list_info.put("search_criteria", search_criteria);
					list_info.put("start_index", startIndex);
					list_info.put("row_count", 100);
					inputJson.put("list_info", list_info);
					toReturn = inputJson.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(HelpDeskConstants.AdminOperation.sdpop_default_template.equals(operationName)){
				// Requests the template named "Default Request" by an exact "is" match.
				toReturn=getInnerJsonObject("is", "name", "Default Request", startIndex).toString();
			}
		}
		return toReturn;
	}


	/**
	 * Wraps an optional criterion of condition, field and value into list_info, with row_count 100
	 * and the given start_index. The criterion is added only when value is non-null and non-empty,
	 * so the empty condition and field strings that callers pass never reach the output. Returns
	 * null on JSONException.
	 */
	private static JSONObject getInnerJsonObject(String condition, String field, String value, int startIndex) {

		JSONObject returnJSON = new JSONObject();
		JSONObject inputJSON = new JSONObject();
		JSONObject innerJson = new JSONObject();
		try {
			if(value != null && !value.isEmpty()) {
				innerJson.put("condition",condition);
				innerJson.put("field",field);
				innerJson.put("value",value);
				inputJSON.put("search_criteria", innerJson);
			}
			inputJSON.put("row_count", 100);
			inputJSON.put("start_index", startIndex);
			returnJSON.put("list_info", inputJSON);
		} catch (JSONException je) {
			je.printStackTrace();
			return null;
		}
		return returnJSON;
	}
	
	/**
	 * Builds one search condition using key names taken from the HelpDeskConstants enums.
	 * logical_operator is written only when it is non-null, as in the support_group request.
	 */
	private static JSONObject getSearchCondition(String condition, String field, String value, String logicalOperator) throws JSONException {
		JSONObject toReturn = new JSONObject();
		toReturn.put(HelpDeskConstants.SDPODJsonSearchKeys.condition.toString(), condition);
		toReturn.put(HelpDeskConstants.SDPODJsonKeys.field.toString(), field);
		toReturn.put(HelpDeskConstants.SDPODJsonSearchKeys.value.toString(), value);
		if(logicalOperator != null) {
			toReturn.put(HelpDeskConstants.SDPODJsonSearchKeys.logical_operator.toString(), logicalOperator);
		}
		return toReturn;
	}
	
	
}
