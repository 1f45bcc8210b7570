/*
 * Builds ServiceNow REST requests on the cmdb_rel_ci table from a CIRelationShip: its operation
 * picks the URL in getUrl, the HTTP verb in getMethod and the payload in getInputData. Add and
 * update send a JSON body with parent, child and an optional type, and read sends an encoded
 * query. The parent is the object's CI ID, and the child is taken from its related CIs map by
 * getChildSysId.
 */
package com.me.helpdesk.request.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.request.AbstractRequestAdapter;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNowCIRelationShipReqAdapter extends AbstractRequestAdapter {
	private static final String CMDB_REL_CI_API = "/api/now/v1/table/cmdb_rel_ci";
	
	private final CIRelationShip relationShip;
	public ServiceNowCIRelationShipReqAdapter(CIRelationShip relationShip, String userName, String password) {
		super(getUrl(relationShip), HelpDeskConstants.Modules.CI_RELATIONSHIP, relationShip.getOperation().toString(), "json", userName, password);
		this.relationShip = relationShip;
	}
	
	/**
	 * Delete appends the value of getRelationShiptype as the record path segment, update appends
	 * the sys_id attribute, and add, read and any other operation use the bare table path.
	 */
	private static String getUrl(CIRelationShip relationShip)
	{
		if((HelpDeskConstants.Operation.delete).toString().equals(relationShip.getOperation().toString()))
		{
			return (CMDB_REL_CI_API + "/" + relationShip.getRelationShiptype());
		}
		
		else if((HelpDeskConstants.Operation.update).toString().equals(relationShip.getOperation().toString()))
		{
			return (CMDB_REL_CI_API + "/" + relationShip.getAttribute("sys_id"));
		}
		
		return CMDB_REL_CI_API;
	}
	
	private static String getChildSysId(CIRelationShip relationShip)
	{
		// Related CI groups whose inner map is empty are passed over; if every group is empty, or
		// there are none, the result is null.
		for (RelatedCIs relatedCIs : relationShip.getRelatedCIsMap().values()) {
			Map<String, Map<String, String>> relatedCIsMap = relatedCIs.getRelatedCIs();
			Iterator<Map.Entry<String, Map<String, String>>> iterator = relatedCIsMap.entrySet().iterator();
			if (iterator.hasNext()) { //Only the first related CI is used as the child
				Map.Entry<String, Map<String, String>> relatedCIsEntry = iterator.next();
				return relatedCIsEntry.getValue().get("CIID");
			}
		}
		return null;
	}
	
	private String getInputDataForAdd()
	{
		JSONObject rootJO = new JSONObject();
		try {
			String parentSysId = relationShip.getCiID();
			//Only one child is expected in the relationship object

			String childSysId = getChildSysId(relationShip);
			// Without both ends no relationship can be formed, so an empty JSON object {} is
			// returned instead of a partial body.
			if(parentSysId == null || childSysId == null)
			{
				return rootJO.toString();
			}
			rootJO.put("parent", parentSysId);
			rootJO.put("child", childSysId);
			
			String relTypeSysId = relationShip.getRelationShiptype();
			if(relTypeSysId != null && !relTypeSysId.isEmpty())
			{
				rootJO.put("type", relTypeSysId);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rootJO.toString();
	}
	
	private String getInputDataForRead()
	{
		try {
			String parentSysId = relationShip.getCiID();
			//Only one child is expected in the relationship object
			String childSysId = getChildSysId(relationShip);
			if(parentSysId == null || childSysId == null)
			{
				return null;
			}
			
			// Example: parent P1 and child C1 give parent=P1^child=C1, which URLEncoder turns into
			// parent%3DP1%5Echild%3DC1 before it is prefixed with sysparm_query= and followed by
			// the sys_id,type field list.
			String query = "parent=" + parentSysId + "^child=" + childSysId;
			query = "sysparm_query=" + URLEncoder.encode(query) + "&sysparm_fields=sys_id,type";
			return query;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public String getInputData() {
		// Update reuses the add body, so a PATCH carries parent, child and type just as a POST
		// does; delete and any other operation return null.
		switch (relationShip.getOperation()) {
		case add:
		case update:
			return getInputDataForAdd();
		case read:
			return getInputDataForRead();
		default:
			break;
		}
		return null;
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		// Operations other than the four listed fall back to GET.
		HelpDeskConstants.Operation operation = relationShip.getOperation();
		if(HelpDeskConstants.Operation.read.equals(operation))
		{
			return HelpDeskConstants.Method.GET;
		}
		else if(HelpDeskConstants.Operation.add.equals(operation))
		{
			return HelpDeskConstants.Method.POST;
		}
		else if(HelpDeskConstants.Operation.update.equals(operation))
		{
			return HelpDeskConstants.Method.PATCH;
		}
		else if(HelpDeskConstants.Operation.delete.equals(operation))
		{
			return HelpDeskConstants.Method.DELETE;
		}
		return HelpDeskConstants.Method.GET;
	}

}
