package com.me.helpdesk.request.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.request.AbstractRequestAdapter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the Table API request of the first CI of a composite on the table of its CI type (the
 * CI class): read looks the CI up by name, add posts it, update and delete address it by its
 * sys_id, held in the CI's CIID attribute. The v2 API is used: a read that matches nothing
 * answers 200 with no rows, which the CI handler's existence check takes as "not present" (v1
 * answers 404, which it takes as "unknown").
 */
public class ServiceNowCIAdapter extends AbstractRequestAdapter implements HelpDeskConstants {

	private static final String TABLE_API = "/api/now/v2/table/";

	private final ConfigurationItemComposite ciComposite;

	public ServiceNowCIAdapter(ConfigurationItemComposite ciComposite, String userName, String password) {
		super(getUrl(ciComposite), Modules.CI, ciComposite.getOperation().toString(), "json", userName, password);
		this.ciComposite = ciComposite;
	}

	private static String getUrl(ConfigurationItemComposite ciComposite) {
		String url = TABLE_API + ciComposite.getCiType();
		if (ciComposite.getOperation() == Operation.update || ciComposite.getOperation() == Operation.delete) {
			url = url + "/" + ciComposite.getCis().get(0).getAttribute(CIID);
		}
		return url;
	}

	/**
	 * read: a ready query string; add and update: the CI's fields, mandatory fields and name.
	 */
	@Override
	public String getInputData() {
		ConfigurationItem ci = ciComposite.getCis().get(0);
		switch (ciComposite.getOperation()) {
		case read:
			return "sysparm_query=" + URLEncoder.encode("name=" + ci.getCiName(), StandardCharsets.UTF_8) + "&sysparm_fields=sys_id,name";
		case add:
		case update:
			JSONObject values = new JSONObject(ci.getFields());
			for (Map.Entry<String, String> field : ci.getMandatoryFields().entrySet()) {
				if (!"Name".equals(field.getKey()) && !"CI Type".equals(field.getKey())) {
					values.put(field.getKey(), field.getValue());
				}
			}
			return values.put("name", ci.getCiName()).toString();
		default:
			return null;
		}
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		switch (ciComposite.getOperation()) {
		case add:
			return Method.POST;
		case update:
			return Method.PATCH;
		case delete:
			return Method.DELETE;
		default:
			return Method.GET;
		}
	}
}
