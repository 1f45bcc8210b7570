/*
 * Builds GET requests that read ServiceNow admin lookup tables: the constructor picks the endpoint
 * path from the admin operation through getUrl and passes it, the operation name, JSON format and
 * the credentials to the base adapter. The body or query comes from ServiceNowJsonUtil when
 * getInputData is called, and the kept adminOperationObject is what feeds that call.
 */
package com.me.helpdesk.request.servicenow;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.AbstractRequestAdapter;
import com.me.helpdesk.util.ServiceNowJsonUtil;

public class ServiceNowAdminOperationsReqAdapter extends AbstractRequestAdapter {
	
	static final String CHOICE_LIST = "/api/now/v1/table/sys_choice";
	static final String SUPPORTGROUP = "/api/now/v1/table/sys_user_group";
	static final String TECHNICIANS = "/api/now/v1/table/sys_user";
	static final String GROUPTECHNICIAN = "/api/now/v1/table/sys_user_grmember";
	static final String STATUS = "/api/now/v1/table/sys_choice?sysparm_query=nameINincident^element=incident_state^ORDERBYname&sysparm_fields=label,value";
	static final String RELATIONSHIP_TYPES = "/api/now/v1/table/cmdb_rel_type?sysparm_fields=sys_id,name,parent_descriptor,child_descriptor";

	static String format = "json";

	AdminOperationObject adminOperationObject = null;

	public ServiceNowAdminOperationsReqAdapter(AdminOperationObject adminOperationObject, String userName, String password) {
		// getUrl must be static because it runs before super returns, when no instance field can
		// yet be used; the operation enum's toString becomes the operation name.
		super(getUrl(adminOperationObject), HelpDeskConstants.Modules.ADMIN_OPERATION, adminOperationObject.getAdminOperation().toString(), format, userName, password);
		this.adminOperationObject = adminOperationObject;
	}

	/**
	 * Category, subcategory, urgency and urgencyFromTaskTable all share the bare sys_choice path,
	 * while status uses the same table with its query and label,value field list fixed in the URL.
	 * Any operation not matched here yields an empty string.
	 */
	public static String getUrl(AdminOperationObject adminOperationObject) {
		if(adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.category ||  adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.subcategory ||
				adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.urgency || adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.urgencyFromTaskTable)
			{
			return CHOICE_LIST;
			}
		else if(adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.supportgroup)
		{
			return SUPPORTGROUP;
		}
		else if(adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.techgroup)
		{
			return GROUPTECHNICIAN;
		}
		else if(adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.technician)
		{
			return TECHNICIANS;
		}
		else if(adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.status)
		{
			return STATUS;
		}
		else if(adminOperationObject.getAdminOperation() == HelpDeskConstants.AdminOperation.relationship_types)
		{
			return RELATIONSHIP_TYPES;
		}
		
		return "";
	}

	@Override
	public String getInputData() {
		return ServiceNowJsonUtil.getInputDataForAdminOp(adminOperationObject);
	}

	/**
	 * Every admin operation built here is a read, so the method is always GET.
	 */
	@Override
	public HelpDeskConstants.Method getMethod() {
		return HelpDeskConstants.Method.GET;
	}

}
