/*
 * Builds the v3 JSON request for one CI type, with the type's operation choosing URL, method and
 * body. The URL is fixed when the adapter is built, while body and method are worked out again on
 * each call from the type's current operation.
 */
package com.me.helpdesk.request.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.constants.HelpDeskConstants.CITypeOperation;
import com.me.helpdesk.constants.HelpDeskConstants.SDPCloudCITypeField;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.request.AbstractRequestAdapter;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CI type call: checkAvailability lists the types of the chain (GET /api/v3/ci_types), add
 * creates one (POST /api/v3/ci_types), read gets its fields (GET
 * /api/v3/cmdb/{api_plural_name}/_metainfo) and saveTemplate puts the new fields on its template
 * (PUT /api/v3/ci_types/{typeId}/_save_template).
 */
public class SDPODCITypeAdapter extends AbstractRequestAdapter {

	private static final String CI_TYPES_URL = "/api/v3/ci_types";
	private ConfigurationItemType ciType;

	public SDPODCITypeAdapter(ConfigurationItemType ciType, String technKey) {
		// getUrl runs before this.ciType is set, so it is static and takes the type; a null
		// operation throws NullPointerException at toString.
		super(getUrl(ciType), HelpDeskConstants.Modules.CI_TYPE, ciType.getOperation().toString(), "json", technKey);
		this.ciType = ciType;
	}

	private static String getUrl(ConfigurationItemType ciType) {
		if (ciType.getOperation() == CITypeOperation.read) {
			// Example: api_plural_name "servers" gives /api/v3/cmdb/servers/_metainfo.
			return "/api/v3/cmdb/" + ciType.getCiTypeFields().get(SDPCloudCITypeField.api_plural_name) + "/_metainfo";
		}
		if (ciType.getOperation() == CITypeOperation.saveTemplate) {
			// typeId is read from the type's attributes; example: 42 gives
			// /api/v3/ci_types/42/_save_template.
			return CI_TYPES_URL + "/" + ciType.getAttribute("typeId") + "/_save_template";
		}
		return CI_TYPES_URL;
	}

	@Override
	public String getInputData() {
		if (ciType.getOperation() == CITypeOperation.checkAvailability) {
			// the type and its parents, so the one page of 100 rows holds them all
			JSONArray names = new JSONArray();
			// Walks parentCIType up to the root; a chain of Server under Computer gives names
			// [Server, Computer].
			for (ConfigurationItemType type = ciType; type != null; type = type.getParentCIType()) {
				names.put(type.getCiType());
			}
			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count", 100);
			listInfo.put("start_index", 1);
			listInfo.put("search_criteria", new JSONArray().put(SDPODCIAdapter.getSearchCondition("is", "name", names, null)));
			listInfo.put("fields_required", new JSONArray().put("name").put("id").put("api_plural_name").put("inherits"));
			return new JSONObject().put("list_info", listInfo).toString();
		}
		if (ciType.getOperation() == CITypeOperation.add) {
			JSONObject type = new JSONObject().put("name", ciType.getCiType());
			for (Map.Entry<HelpDeskConstants.CITypeField, String> field : ciType.getCiTypeFields().entrySet()) {
				// Null field values are skipped. inherits goes as an object with the parent's id,
				// every other field as a plain string; example: inherits "7" becomes
				// "inherits":{"id":"7"}.
				if (field.getValue() != null) {
					type.put(field.getKey().toString(), field.getKey() == SDPCloudCITypeField.inherits ? new JSONObject().put("id", field.getValue()) : field.getValue());
				}
			}
			return new JSONObject().put("ci_type", type).toString();
		}
		// read and saveTemplate send no body.
		return null;
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		if (ciType.getOperation() == CITypeOperation.add) {
			return HelpDeskConstants.Method.POST;
		}
		// saveTemplate goes as PUT; checkAvailability, read and any other operation go as GET.
		return ciType.getOperation() == CITypeOperation.saveTemplate ? HelpDeskConstants.Method.PUT : HelpDeskConstants.Method.GET;
	}
}
