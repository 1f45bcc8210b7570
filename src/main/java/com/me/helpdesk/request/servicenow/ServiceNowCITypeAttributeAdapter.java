/*
 * Sends one attribute per call to the sys_dictionary table. The constructor fixes the path and the
 * add operation, getInputData maps the composite's first attribute to a column row, and getMethod
 * always answers POST.
 */
package com.me.helpdesk.request.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.CITypeAttribute;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.request.AbstractRequestAdapter;

import org.json.JSONObject;

/**
 * Adds the first attribute of a composite as a column of its CI class: a sys_dictionary row
 * (the Table API inserts one row a request).
 */
public class ServiceNowCITypeAttributeAdapter extends AbstractRequestAdapter implements HelpDeskConstants {

	private final CITypeAttributeComposite attrComposite;

	public ServiceNowCITypeAttributeAdapter(CITypeAttributeComposite attrComposite, String userName, String password) {
		super("/api/now/v1/table/sys_dictionary", Modules.CI_TYPE_ATTRIBUTE, Operation.add.toString(), "json", userName, password);
		this.attrComposite = attrComposite;
	}

	@Override
	public String getInputData() {
		// Attributes after the first are not sent. An empty list makes get(0) throw
		// IndexOutOfBoundsException.
		CITypeAttribute attribute = attrComposite.getCITypeAttributes().get(0);
		// NUMBER maps to integer and DATE_TIME to glide_date_time. Any other field type, null
		// included, maps to the STRINGTYPE constant.
		String type = NUMBER.equals(attribute.getFieldType()) ? "integer" : DATE_TIME.equals(attribute.getFieldType()) ? "glide_date_time" : STRINGTYPE;
		// The name key holds the CI type, the table the column goes to, and max_length is 255
		// whatever the type.
		return new JSONObject().put("name", attrComposite.getCiType()).put(ServiceNowCIJsonKeys.element.toString(), attribute.getHdFieldName())
				.put(ServiceNowCIJsonKeys.column_label.toString(), attribute.getAttributeName())
				.put(ServiceNowCIJsonKeys.internal_type.toString(), type).put(ServiceNowCIJsonKeys.max_length.toString(), "255").toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		return Method.POST;
	}
}
