/*
 * Builds the GET request for an admin lookup. The constructor picks a v1 or v3 base path from the
 * operation and passes it to the shared request adapter, together with the operation name and
 * technician key. It then stores the operation object both in a field and as a request attribute.
 * Later, getUrlPath extends the inherited base with a suffix chosen by operation, and getInputData
 * serialises the same object to JSON.
 */
package com.me.helpdesk.request.mspdesk;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.mspdesk.MSPDeskAdminOperationsJsonGenerator;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.AbstractRequestAdapter;

public class MSPDeskAdminOperationReqAdapter extends AbstractRequestAdapter{
	
	/**
	 * Read by getInputData and getUrlPath after construction; the constructor already calls
	 * getAdminOperation on it inside the super call, so a null object fails before this field is
	 * set.
	 */
	AdminOperationObject adminOperationObject;
	
	/**
	 * Both bases end with a slash, which is why the resource segments below carry no leading slash
	 * when getUrlPath appends them.
	 */
	private static final String ADMIN_OPERATION_V1_URL_PATH = "/sdpapi/admin/";
	private static final String ADMIN_OPERATION_V3_URL_PATH = "/api/v3/";
	private static final String CATEGORIES_URL_PATH = "categories";
	private static final String SUB_CATEGORIES_URL_PATH = "subcategories";
	private static final String ITEMS_URL_PATH = "items";
	private static final String TECHNICIANS = "technicians";
	private static final String REQUEST_TEMPLATE_URL_PATH = "request_templates";
	private static final String REQUESTS_METAINFO = "requests/metainfo";
	private static final String REQUESTS_GROUP = "requests/group";
	private static final String REQUESTS_PATH = "requests";
	private static final String REQUEST_TEMPLATE ="template";
	


	public MSPDeskAdminOperationReqAdapter(AdminOperationObject adminOperationObject, String technKey) {
		// getUrl is static because it must run inside the super call, before any instance field
		// exists.
		super(getUrl(adminOperationObject), HelpDeskConstants.Modules.ADMIN_OPERATION,adminOperationObject.getAdminOperation().toString(), "json", technKey);
		this.adminOperationObject = adminOperationObject;
		setAttribute("ADMIN_OPERATION_OBJECT", adminOperationObject);
	}
	// Account, technician group and site operations use the older v1 admin API
	private static String getUrl(AdminOperationObject adminOperationObject){
		// Defaults to v3; only the three operations tested below switch the base.
		String toReturn = ADMIN_OPERATION_V3_URL_PATH;
		if(HelpDeskConstants.AdminOperation.account.equals(adminOperationObject.getAdminOperation())||HelpDeskConstants.AdminOperation.techgroup.equals(adminOperationObject.getAdminOperation())||HelpDeskConstants.AdminOperation.site.equals(adminOperationObject.getAdminOperation())){
			toReturn = ADMIN_OPERATION_V1_URL_PATH;
		}
		return toReturn;
    }
	@Override
	public String getInputData() {
		return MSPDeskAdminOperationsJsonGenerator.getAdminOperationJson(adminOperationObject);
	}

	@Override
	public String getUrlPath() {
		// Each branch appends to the inherited urlPath; e.g. with base "/api/v3/" and CATEGORYID
		// "5", subcategories yields "/api/v3/categories/5/subcategories".
		StringBuilder toReturn = new StringBuilder(urlPath);
		if(HelpDeskConstants.AdminOperation.subcategories.equals(adminOperationObject.getAdminOperation())){
			// The id attributes are cast to String, so a value of another type fails here with
			// ClassCastException.
			String categoryId = (String) adminOperationObject.getAttribute("CATEGORYID");
			toReturn.append(CATEGORIES_URL_PATH).append("/").append(categoryId).append("/").append(SUB_CATEGORIES_URL_PATH);
		}else if(HelpDeskConstants.AdminOperation.items.equals(adminOperationObject.getAdminOperation())){
			String subCategoryId = (String) adminOperationObject.getAttribute("SUBCATEGORYID");
			toReturn.append(SUB_CATEGORIES_URL_PATH).append("/").append(subCategoryId).append("/").append(ITEMS_URL_PATH);
		}else if(HelpDeskConstants.AdminOperation.technician.equals(adminOperationObject.getAdminOperation())) {
			toReturn.append(TECHNICIANS);
		}else if(HelpDeskConstants.AdminOperation.request_template.equals(adminOperationObject.getAdminOperation()) || HelpDeskConstants.AdminOperation.sdpop_mandatory_fields.equals(adminOperationObject.getAdminOperation())) {
			toReturn.append(REQUEST_TEMPLATE_URL_PATH);
			if(adminOperationObject.getAttribute("REQUEST_TEMPLATE_ID") != null ) {
				String templateId = (String) adminOperationObject.getAttribute("REQUEST_TEMPLATE_ID");
				if(templateId != null && !"".equals(templateId.trim())) {
					toReturn.append("/").append(templateId);
				}
			}
		}else if(HelpDeskConstants.AdminOperation.udf_fields.equals(adminOperationObject.getAdminOperation())) {
			toReturn.append(REQUESTS_METAINFO);
		}else if(HelpDeskConstants.AdminOperation.support_group.equals(adminOperationObject.getAdminOperation())){
			toReturn.append(REQUESTS_GROUP);
		}else if(HelpDeskConstants.AdminOperation.sdpop_default_template.equals(adminOperationObject.getAdminOperation())){
			toReturn.append(REQUESTS_PATH).append("/").append(REQUEST_TEMPLATE);
		}else {
			// Any remaining operation appends its own string form directly after the base.
			toReturn.append(adminOperationObject.getAdminOperation().toString());
		}

		return toReturn.toString();
	}

	@Override
	public HelpDeskConstants.Method getMethod() {
		// Every operation is sent as GET, whatever body getInputData builds.
		return HelpDeskConstants.Method.GET;
	}

}
