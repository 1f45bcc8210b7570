/*
 * Turns a CITypeAttributeComposite into one JSON request body. The constructor fixes the path, the
 * module and the add operation. getInputData builds the body from the composite each time it is
 * called, and getMethod always answers POST, so the composite is the only state the adapter holds.
 */
package com.me.helpdesk.request.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.CITypeAttribute;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.request.AbstractRequestAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds the attributes of one CI type as its fields: POST /api/v3/udf_fields with one entry per
 * attribute, in the composite's order (the reply's statuses are matched to them by position).
 */
public class SDPODCITypeAttributeAdapter extends AbstractRequestAdapter {

	private CITypeAttributeComposite attrComposite;

	public SDPODCITypeAttributeAdapter(CITypeAttributeComposite attrComposite, String technKey) {
		super("/api/v3/udf_fields", HelpDeskConstants.Modules.CI_TYPE_ATTRIBUTE, HelpDeskConstants.Operation.add.toString(), "json", technKey);
		this.attrComposite = attrComposite;
	}

	@Override
	public String getInputData() {
		// Entries are appended in list order. An empty attribute list still sends
		// {"udf_fields":[]}.
		JSONArray fields = new JSONArray();
		for (CITypeAttribute attr : attrComposite.getCITypeAttributes()) {
			JSONObject field = new JSONObject();
			field.put(HelpDeskConstants.DISPLAY_NAME, attr.getAttributeName());
			// org.json drops a key whose value is null, so an attribute with no help desk field
			// name or field type sends an entry without that key.
			field.put(HelpDeskConstants.SDPODUdfKeys.field_key.toString(), attr.getHdFieldName());
			field.put(HelpDeskConstants.SDPODUdfKeys.field_type.toString(), attr.getFieldType());
			field.put(HelpDeskConstants.SDPODUdfKeys.module.toString(), new JSONObject().put("name", HelpDeskConstants.CMDB));
			field.put(HelpDeskConstants.SDPODUdfKeys.sub_module.toString(), new JSONObject().put("name", attrComposite.getCiType()));
			fields.put(field);
		}
		return new JSONObject().put(HelpDeskConstants.SDPODUdfKeys.udf_fields.toString(), fields).toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		return HelpDeskConstants.Method.POST;
	}
}
