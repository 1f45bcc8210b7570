package com.me.helpdesk.request.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.request.AbstractRequestAdapter;

import org.json.JSONObject;

/**
 * Builds the request of a CI type (a CI class): add creates the class in sys_db_object under
 * its parent class; any other operation reads the class and its attributes through the CMDB
 * meta API.
 */
public class ServiceNowCITypeAdapter extends AbstractRequestAdapter implements HelpDeskConstants {

	private final ConfigurationItemType ciType;

	public ServiceNowCITypeAdapter(ConfigurationItemType ciType, String userName, String password) {
		super(ciType.getOperation() == CITypeOperation.add ? "/api/now/v1/table/sys_db_object" : "/api/now/v1/cmdb/meta/" + ciType.getCiType(),
				Modules.CI_TYPE, ciType.getOperation().toString(), "json", userName, password);
		this.ciType = ciType;
	}

	/**
	 * add: the class name, its label (the DisplayName field, else the name) and its parent class.
	 */
	@Override
	public String getInputData() {
		if (ciType.getOperation() != CITypeOperation.add) {
			return null;
		}
		String label = ciType.getCiTypeFields().get(CITypeCommonFields.DisplayName);
		JSONObject ciClass = new JSONObject().put("name", ciType.getCiType()).put("label", label != null ? label : ciType.getCiType());
		if (ciType.getParentCIType() != null) {
			ciClass.put("super_class", ciType.getParentCIType().getCiType());
		}
		return ciClass.toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		return ciType.getOperation() == CITypeOperation.add ? Method.POST : Method.GET;
	}
}
