/*
 * Builds the JSON request body for an admin lookup, choosing its shape from the operation held by
 * an AdminOperationObject. getAdminOperationJson is the public entry point: it reads start_index
 * and any operation-specific id from the object's attributes, then hands off to private builders.
 * Each builder wraps a list_info object with a fixed row_count of 100 and the given start_index.
 * The builders differ in whether they add a search_criteria (a single condition, a nested customer
 * condition, or an array of conditions) and a fields_required list. A JSONException is printed and
 * yields null, and operations that need no body also return null.
 */
package com.me.helpdesk.json.sdpmspcloud;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.AdminOperationObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPMSPCloudAdminOperationsJsonGenerator {

	public static String getAdminOperationJson(
			AdminOperationObject adminOperationObject) {
		String toReturn = null;
		if (adminOperationObject == null) {
			return toReturn;
		}

		// start_index defaults to 1 when the attribute is absent; when present it must be an
		// Integer, because any other type fails the cast here.
		Object startIndexObj = adminOperationObject
				.getAttribute("start_index");
		int startIndex = startIndexObj == null ? 1
				: ((Integer) startIndexObj).intValue();

		// Each branch calls equals on the constant, so a null operation matches nothing and falls
		// through to the final branch, which sends paging only.
		if (HelpDeskConstants.AdminOperation.customers
				.equals(adminOperationObject.getAdminOperation())) {
			toReturn = getJsonWithFieldsRequired(new String[] { "name", "id" },
					startIndex);
		}
		else if (HelpDeskConstants.AdminOperation.categories
				.equals(adminOperationObject.getAdminOperation())) {
			// With a customer id, categories are filtered by that customer through
			// getCategoryJsonForCustomer; without one, every category is listed with name and id.
			String customerId = (String) adminOperationObject
					.getAttribute("CUSTOMERID");
			if (customerId != null) {
				toReturn = SDPMSPCloudAdminOperationsJsonGenerator
						.getCategoryJsonForCustomer(customerId, startIndex);
			} else {
				toReturn = getJsonWithFieldsRequired(new String[] { "name",
						"id" }, startIndex);
			}
		} else if (HelpDeskConstants.AdminOperation.subcategory
				.equals(adminOperationObject.getAdminOperation())) {
			String categoryId = (String) adminOperationObject
					.getAttribute("CATEGORYID");
			// When categoryId is null or empty, the builder drops search_criteria and all
			// subcategories are listed. For example, "5" yields list_info with search_criteria
			// {condition is, field category, value 5}, row_count 100, start_index 1 and
			// fields_required [name, id].
			toReturn = getInnerJsonObjectWithFields("is",
					"category",
					categoryId, startIndex,
					new String[] { "name", "id" });
		} else if (HelpDeskConstants.AdminOperation.item
				.equals(adminOperationObject.getAdminOperation())) {
			String subCategoryId = (String) adminOperationObject
					.getAttribute("SUBCATEGORYID");
			toReturn = getInnerJsonObjectWithFields("is",
					"subcategory",
					subCategoryId, startIndex,
					new String[] { "name", "id" });
		} else if (HelpDeskConstants.AdminOperation.priority
				.equals(adminOperationObject.getAdminOperation())) {
			toReturn = getJsonWithFieldsRequired(new String[] { "name", "id" },
					startIndex);
		} else if (HelpDeskConstants.AdminOperation.status
				.equals(adminOperationObject.getAdminOperation())) {
			toReturn = getJsonWithFieldsRequired(new String[] { "name", "id" },
					startIndex);
		}
		else if (HelpDeskConstants.AdminOperation.sites
				.equals(adminOperationObject.getAdminOperation())) {
			toReturn = getJsonWithFieldsRequired(new String[] { "name", "id" },
					startIndex);
		} else if (HelpDeskConstants.AdminOperation.groups
				.equals(adminOperationObject.getAdminOperation())
				|| HelpDeskConstants.AdminOperation.group
						.equals(adminOperationObject.getAdminOperation())
				|| HelpDeskConstants.AdminOperation.support_group
						.equals(adminOperationObject.getAdminOperation())) {

			// The group operations produce no body at all.
			toReturn = null;
		} else if (HelpDeskConstants.AdminOperation.technician
				.equals(adminOperationObject.getAdminOperation())) {
			// A technician lookup inside a support group sends no body; without a group id it
			// sends paging only.
			String supportGroupId = (String) adminOperationObject
					.getAttribute("SUPPORTGROUPID");
			if (supportGroupId != null) {
				toReturn = null;
			} else {
				toReturn = getInnerJsonObject("", "", null, startIndex);
			}
		} else if (HelpDeskConstants.AdminOperation.technician_group
				.equals(adminOperationObject.getAdminOperation())) {
			String supportGroupId = (String) adminOperationObject
					.getAttribute("SUPPORTGROUPID");
			// Filters by support_group eq the id; a missing id drops the filter and leaves paging
			// only.
			toReturn = getInnerJsonObject("eq", "support_group",
					supportGroupId, startIndex);
		} else if (HelpDeskConstants.AdminOperation.template
				.equals(adminOperationObject.getAdminOperation())) {
			// Fetching one template by id needs no body; otherwise the template list is built,
			// scoped to the optional customer.
			String requestTemplateId = (String) adminOperationObject
					.getAttribute("REQUEST_TEMPLATE_ID");
			if (requestTemplateId != null) {
				toReturn = null;
			} else {
				String customerId = (String) adminOperationObject
						.getAttribute("CUSTOMERID");
				toReturn = getTemplateListJson(startIndex, customerId);
			}
		} else if (HelpDeskConstants.AdminOperation.sdpcloud_default_template
				.equals(adminOperationObject.getAdminOperation())) {
			// The default flag is sent as the string "true", not as a JSON boolean.
			toReturn = getInnerJsonObject("is", "is_default", "true",
					startIndex);
		} else if (HelpDeskConstants.AdminOperation.portals
				.equals(adminOperationObject.getAdminOperation())) {
			toReturn = getJsonWithFieldsRequired(new String[] { "portal_type",
					"display_name", "name" }, startIndex);
		} else if (HelpDeskConstants.AdminOperation.get_integrations
				.equals(adminOperationObject.getAdminOperation())) {
			toReturn = getInnerJsonObject("is", "name", "APM", startIndex);
		} else if (HelpDeskConstants.AdminOperation.enable_integration
				.equals(adminOperationObject.getAdminOperation())) {

			try {
				// This is the only branch whose body has no list_info; it sends
				// {"integration":{"is_enabled":true}}.
				JSONObject integration = new JSONObject();
				integration.put("is_enabled", true);
				JSONObject result = new JSONObject();
				result.put("integration", integration);
				toReturn = result.toString();
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
		} else if (HelpDeskConstants.AdminOperation.assets
				.equals(adminOperationObject.getAdminOperation())) {
			String assetName = (String) adminOperationObject
					.getAttribute("ASSET_NAME");
			// A null or empty asset name leaves out the criteria, so the lookup is unfiltered.
			toReturn = getInnerJsonObject("eq", "name", assetName, startIndex);
		} else if (HelpDeskConstants.AdminOperation.request_template
				.equals(adminOperationObject.getAdminOperation())
				|| HelpDeskConstants.AdminOperation.udf_fields
						.equals(adminOperationObject.getAdminOperation())
				|| HelpDeskConstants.AdminOperation.mandatory_fields
						.equals(adminOperationObject.getAdminOperation())
				|| HelpDeskConstants.AdminOperation.logged_in_tech
						.equals(adminOperationObject.getAdminOperation())) {

			// no operation
		} else {
			// Unrecognised operations still get a paging-only list_info, unlike the explicit
			// no-operation group above, which returns null.
			toReturn = getInnerJsonObject("", "", null, startIndex);
		}
		return toReturn;

	}

	/**
	 * The search_criteria matches customer.id against the given id, and carries a child condition
	 * on is_customer_segmented eq false that is tagged with the or operator; it requests name and
	 * id for 100 rows from startIndex.
	 */
	private static String getCategoryJsonForCustomer(String customerId,
			int startIndex) {
		try {
			JSONObject searchCondition = new JSONObject();
			searchCondition.put("field",
					"customer.id");
			searchCondition.put("condition",
					"is");
			searchCondition.put("logical_operator",
					"and");
			searchCondition.put("value",
					customerId);
			JSONArray children = new JSONArray();
			JSONObject child = new JSONObject();
			child.put("field",
					"is_customer_segmented");
			child.put("condition",
					"eq");
			child.put("value", false);
			child.put("logical_operator",
					"or");
			children.put(child);
			searchCondition
					.put("children", children);
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria",
					searchCondition);
			listInfo.put("row_count", 100);
			listInfo.put("start_index",
					startIndex);
			listInfo.put("fields_required",
					new JSONArray().put("name").put("id"));
			JSONObject returnJson = new JSONObject();
			returnJson.put("list_info", listInfo);
			return returnJson.toString();
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}

	/**
	 * search_criteria here is an array of two and-tagged conditions: is_service_template eq false,
	 * and the customer condition with the same is_customer_segmented child used for categories.
	 */
	private static String getTemplateListJson(int startIndex, String customerId) {

		try {
			JSONObject serviceTemplateCondition = new JSONObject();
			serviceTemplateCondition.put("field",
					"is_service_template");
			serviceTemplateCondition.put(
					"condition",
					"eq");
			serviceTemplateCondition.put("value",
					false);
			serviceTemplateCondition.put(
					"logical_operator",
					"and");

			JSONObject customerCondition = new JSONObject();
			customerCondition.put("field",
					"customer.id");
			customerCondition.put("condition",
					"is");
			customerCondition.put("logical_operator",
					"and");

			// A null customerId removes the value key, because org.json's put with a null value
			// deletes the key, so the customer condition goes out without a value.
			customerCondition.put("value",
					customerId);
			JSONArray children = new JSONArray();
			JSONObject child = new JSONObject();
			child.put("field",
					"is_customer_segmented");
			child.put("condition",
					"eq");
			child.put("value", false);
			child.put("logical_operator",
					"or");
			children.put(child);
			customerCondition
					.put("children", children);

			JSONArray searchCriteria = new JSONArray();

			searchCriteria.put(serviceTemplateCondition);
			searchCriteria.put(customerCondition);

			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria",
					searchCriteria);
			listInfo.put("row_count", 100);
			listInfo.put("start_index",
					startIndex);

			JSONArray fieldsRequired = new JSONArray();
			fieldsRequired.put("name");
			fieldsRequired.put("id");
			listInfo.put("fields_required",
					fieldsRequired);

			JSONObject returnJson = new JSONObject();
			returnJson.put("list_info", listInfo);
			return returnJson.toString();
		}
		catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends no search criteria; the fields are copied in their given order. For example,
	 * {"name","id"} with startIndex 1 gives list_info {row_count 100, start_index 1,
	 * fields_required [name, id]}.
	 */
	private static String getJsonWithFieldsRequired(String fields[],
			int startIndex) {
		try {
			JSONArray fieldsArray = new JSONArray();
			for (String field : fields) {
				fieldsArray.put(field);
			}

			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count", 100);
			listInfo.put("start_index",
					startIndex);
			listInfo.put("fields_required",
					fieldsArray);
			JSONObject returnJson = new JSONObject();
			returnJson.put("list_info", listInfo);
			return returnJson.toString();
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}

	/**
	 * Same shape as getInnerJsonObject, plus fields_required when fields is non-null.
	 */
	private static String getInnerJsonObjectWithFields(String condition,
			String field, String value, int startIndex, String[] fields) {
		try {
			JSONObject listInfo = new JSONObject();
			// A null or empty value skips the whole criteria object, so the request becomes an
			// unfiltered page rather than a search on an empty value.
			if (value != null && !value.isEmpty()) {
				JSONObject innerJson = new JSONObject();
				innerJson.put("condition",
						condition);
				innerJson.put("field", field);
				innerJson.put("value", value);
				listInfo.put("search_criteria",
						innerJson);
			}
			listInfo.put("row_count", 100);
			listInfo.put("start_index",
					startIndex);
			if (fields != null) {
				JSONArray fieldsArray = new JSONArray();
				for (String f : fields) {
					fieldsArray.put(f);
				}
				listInfo.put("fields_required",
						fieldsArray);
			}
			JSONObject returnJson = new JSONObject();
			returnJson.put("list_info", listInfo);
			return returnJson.toString();
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a single-condition search plus paging, with no fields_required; the caller passes
	 * empty condition and field with a null value to get paging only.
	 */
	private static String getInnerJsonObject(String condition, String field,
			String value, int startIndex) {
		try {
			JSONObject listInfo = new JSONObject();
			if (value != null && !value.isEmpty()) {
				JSONObject innerJson = new JSONObject();
				innerJson.put("condition",
						condition);
				innerJson.put("field", field);
				innerJson.put("value", value);
				listInfo.put("search_criteria",
						innerJson);
			}
			listInfo.put("row_count", 100);
			listInfo.put("start_index",
					startIndex);
			JSONObject returnJson = new JSONObject();
			returnJson.put("list_info", listInfo);
			return returnJson.toString();
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}

}
