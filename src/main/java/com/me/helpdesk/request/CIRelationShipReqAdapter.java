package com.me.helpdesk.request;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;

/**
 * XML request of the help desk's CMDB API for a relationship from its CI to the related CIs. The
 * operation (add or delete) travels as OPERATION_NAME; INPUT_DATA names the CIs:
 * <pre>
 * &lt;API version="1.0" locale="en"&gt;&lt;relationship type="Depends On"&gt;&lt;toci&gt;web01&lt;/toci&gt;
 *   &lt;ci citype="Server"&gt;db01&lt;/ci&gt;...&lt;/relationship&gt;&lt;/API&gt;
 * </pre>
 */
public class CIRelationShipReqAdapter extends AbstractRequestAdapter {

	private static final String CI_RELATIONSHIP_URL_PATH = "/api/cmdb/cirelationships";

	private CIRelationShip ciRelationShip;

	public CIRelationShipReqAdapter(CIRelationShip ciRelationShip, String technKey) {
		super(CI_RELATIONSHIP_URL_PATH, HelpDeskConstants.Modules.CI_RELATIONSHIP, ciRelationShip.getOperation().toString(), "xml", technKey);
		this.ciRelationShip = ciRelationShip;
	}

	@Override
	public String getInputData() {
		StringBuilder xml = new StringBuilder("<API version=\"1.0\" locale=\"en\"><relationship type=\"")
				.append(CICompositeHDReqAdapter.escape(ciRelationShip.getRelationShiptype())).append("\"><toci>")
				.append(CICompositeHDReqAdapter.escape(ciRelationShip.getToCI())).append("</toci>");
		for (RelatedCIs relatedCIs : ciRelationShip.getRelatedCIsMap().values()) {
			for (String relatedCI : relatedCIs.getRelatedCIs().keySet()) {
				xml.append("<ci citype=\"").append(CICompositeHDReqAdapter.escape(relatedCIs.getCiType())).append("\">")
						.append(CICompositeHDReqAdapter.escape(relatedCI)).append("</ci>");
			}
		}
		return xml.append("</relationship></API>").toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		return HelpDeskConstants.Method.POST;
	}
}
