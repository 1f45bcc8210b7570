package com.me.helpdesk.request;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;

import java.util.Map;

/**
 * XML request of the help desk's CMDB API for the CIs of a composite. The operation (add, update,
 * delete or read) travels as OPERATION_NAME; INPUT_DATA holds one record per CI:
 * <pre>
 * &lt;API version="1.0" locale="en"&gt;&lt;citype&gt;&lt;name&gt;Server&lt;/name&gt;&lt;records&gt;&lt;record&gt;
 *   &lt;parameter&gt;&lt;name&gt;CI Name&lt;/name&gt;&lt;value&gt;web01&lt;/value&gt;&lt;/parameter&gt;...
 * &lt;/record&gt;&lt;/records&gt;&lt;/citype&gt;&lt;/API&gt;
 * </pre>
 * add and update send the CI's mandatory and optional fields ("Name" as "CI Name", the type only
 * as the citype name); read and delete send the CI Name alone, which is what the help desk matches.
 */
public class CICompositeHDReqAdapter extends AbstractRequestAdapter {

	private static final String CI_URL_PATH = "/api/cmdb/ci";

	private ConfigurationItemComposite ciComposite;

	public CICompositeHDReqAdapter(ConfigurationItemComposite ciComposite, String technKey) {
		super(CI_URL_PATH, HelpDeskConstants.Modules.CI, ciComposite.getOperation().toString(), "xml", technKey);
		this.ciComposite = ciComposite;
	}

	@Override
	public String getInputData() {
		boolean allFields = ciComposite.getOperation() == HelpDeskConstants.Operation.add || ciComposite.getOperation() == HelpDeskConstants.Operation.update;
		StringBuilder xml = new StringBuilder("<API version=\"1.0\" locale=\"en\"><citype><name>").append(escape(ciComposite.getCiType())).append("</name><records>");
		for (ConfigurationItem ci : ciComposite.getCis()) {
			xml.append("<record>");
			appendParameter(xml, "CI Name", ci.getCiName());
			if (allFields) {
				for (Map.Entry<String, String> field : ci.getMandatoryFields().entrySet()) {
					if (!"Name".equals(field.getKey()) && !"CI Type".equals(field.getKey())) {
						appendParameter(xml, field.getKey(), field.getValue());
					}
				}
				for (Map.Entry<String, String> field : ci.getFields().entrySet()) {
					appendParameter(xml, field.getKey(), field.getValue());
				}
			}
			xml.append("</record>");
		}
		return xml.append("</records></citype></API>").toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		return ciComposite.getOperation() == HelpDeskConstants.Operation.read ? HelpDeskConstants.Method.GET : HelpDeskConstants.Method.POST;
	}

	private static void appendParameter(StringBuilder xml, String name, String value) {
		xml.append("<parameter><name>").append(escape(name)).append("</name><value>").append(escape(value)).append("</value></parameter>");
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
