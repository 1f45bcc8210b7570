/*
 * Builds the REST request for one admin lookup or setting against the `/api/v3` endpoints. The
 * constructor works out the URL once from the admin operation and the object's attributes, then
 * hands it to the superclass with the module, the operation name, the "json" format and the key.
 * The stored object is read again later: `getInputData` turns it into the JSON body,
 * `getOperation` repeats its operation name, and `getMethod` picks the HTTP verb. Only
 * `enable_integration` is sent as PUT.
 */
package com.me.helpdesk.request.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.sdpod.SDPODAdminOperationsJsonGenerator;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.AbstractRequestAdapter;

public class SDPODAdminOperationReqAdapter extends AbstractRequestAdapter{
	
	/**
	 * Set once in the constructor and read by every later override, so it must not be null after
	 * construction.
	 */
	AdminOperationObject adminOperationObject;
	
	private static final String ADMIN_OPERATION_URL_PATH = "/api/v3";
	private static final String REQUESTS_PATH = "/requests";
	private static final String ITEM_APPEND_URL_PATH = "/item";
	private static final String SUB_CATEGORY_URL_PATH = "/subcategory";
	private static final String CATEGORY_URL_PATH = "/category";
	private static final String REQUEST_TEMPLATE_URL_PATH = "/template";
	private static final String REQUEST_TEMPLATE_V3_URL_PATH = "/request_templates";
	private static final String PRIORITY_URL_PATH = "/priority";
	private static final String TECHNICIAN_URL_PATH = "/technician";
	private static final String GROUPS_URL_PATH = "/groups";
	private static final String REQ_GROUP_URL_PATH = "/group";
	private static final String STATUS_URL_PATH = "/status";
	private static final String ASSETS_URL_PATH = "/assets";
	private static final String SITE_URL_PATH = "/sites";
	private static final String LOGGED_IN_TECH = "/technicians/loggedin_user_details";
	private static final String METAINFO = "/_metainfo";
	private static final String INTEGRATIONS_URL_PATH = "/integrations";
	private static final String PORTALS_URL_PATH = "/portals";
	private static final String MANDATORY_FIELDS_URL_PATH = "/_mandatory_fields";
	private static final String ASSOCIATION_TYPES_URL_PATH = "/association_types";
	private static final String RELATIONSHIP_TYPES_URL_PATH = "/relationship_types";
	
	public SDPODAdminOperationReqAdapter(AdminOperationObject adminOperationObject, String technKey) {
		
		// `getUrl` is static because it has to run before `super` returns, when no instance field
		// exists yet; a null object or operation throws here.
		super(getUrl(adminOperationObject), HelpDeskConstants.Modules.ADMIN_OPERATION, adminOperationObject.getAdminOperation().toString(), "json", technKey);
		this.adminOperationObject = adminOperationObject;
		// Also stores the object under the key "ADMIN_OPERATION_OBJECT" on the adapter, so code
		// that reads adapter attributes can reach it.
		this.setAttribute("ADMIN_OPERATION_OBJECT", adminOperationObject);
	}
	
	/**
	 * Starts from "/api/v3" and appends the suffix of the first branch that matches. For example,
	 * category gives "/api/v3/requests/category". An operation that no branch matches gets the
	 * bare base path.
	 */
	private static String getUrl(AdminOperationObject adminOperationObject) {
		
		StringBuilder toReturn = new StringBuilder(ADMIN_OPERATION_URL_PATH);
		// Both attributes are cast to `String`, so a non-String value stored under these keys
		// throws `ClassCastException`.
		String groupId = (String)adminOperationObject.getAttribute("SUPPORTGROUPID");
		String requestTemplateId = (String)adminOperationObject.getAttribute("REQUEST_TEMPLATE_ID");
		if(HelpDeskConstants.AdminOperation.item.equals(adminOperationObject.getAdminOperation())) {
			
			toReturn.append(REQUESTS_PATH).append(ITEM_APPEND_URL_PATH);
		}
		else if(HelpDeskConstants.AdminOperation.subcategory.equals(adminOperationObject.getAdminOperation())) {
			
			toReturn.append(REQUESTS_PATH).append(SUB_CATEGORY_URL_PATH);
		}
		else if(HelpDeskConstants.AdminOperation.category.equals(adminOperationObject.getAdminOperation())) {
			
			toReturn.append(REQUESTS_PATH).append(CATEGORY_URL_PATH);
		}
		else if(HelpDeskConstants.AdminOperation.request_template.equals(adminOperationObject.getAdminOperation()) || HelpDeskConstants.AdminOperation.sdpop_mandatory_fields.equals(adminOperationObject.getAdminOperation())) {
			
			toReturn.append(REQUEST_TEMPLATE_V3_URL_PATH);
			// With no template id this lists every template ("/api/v3/request_templates"); with id
			// "12" it becomes "/api/v3/request_templates/12".
			if(requestTemplateId != null){
				toReturn.append("/").append(requestTemplateId);
			}
		}
		else if (HelpDeskConstants.AdminOperation.mandatory_fields.equals(adminOperationObject.getAdminOperation())){	//No I18N
			
			// The template id is appended without a null check, so a missing id puts the text
			// "null" into the path.
			toReturn.append(REQUEST_TEMPLATE_V3_URL_PATH).append("/").append(requestTemplateId).append(MANDATORY_FIELDS_URL_PATH);
		}
		else if(HelpDeskConstants.AdminOperation.template.equals(adminOperationObject.getAdminOperation()) || HelpDeskConstants.AdminOperation.sdpop_default_template.equals(adminOperationObject.getAdminOperation()) || HelpDeskConstants.AdminOperation.sdpcloud_default_template.equals(adminOperationObject.getAdminOperation())) {
			
			toReturn.append(REQUESTS_PATH).append(REQUEST_TEMPLATE_URL_PATH);
			if(requestTemplateId != null){
				
				toReturn.append("/").append(requestTemplateId);
			}
		}
		else if(HelpDeskConstants.AdminOperation.priority.equals(adminOperationObject.getAdminOperation())) {
			
			toReturn.append(REQUESTS_PATH).append(PRIORITY_URL_PATH);
		}
		else if(((groupId == null) && HelpDeskConstants.AdminOperation.technician.equals(adminOperationObject.getAdminOperation())) || (groupId != null && HelpDeskConstants.AdminOperation.technician_group.equals(adminOperationObject.getAdminOperation()))) {
			
			toReturn.append(REQUESTS_PATH).append(TECHNICIAN_URL_PATH);
		}
		else if((groupId != null && HelpDeskConstants.AdminOperation.technician.equals(adminOperationObject.getAdminOperation())) || HelpDeskConstants.AdminOperation.groups.equals(adminOperationObject.getAdminOperation())) {
			
			toReturn.append(GROUPS_URL_PATH);
			if(groupId != null) {
				
				toReturn.append("/").append(groupId);
			}
		}
		else if (HelpDeskConstants.AdminOperation.group.equals(adminOperationObject.getAdminOperation()) || HelpDeskConstants.AdminOperation.groups_default_settings.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(REQUESTS_PATH).append(REQ_GROUP_URL_PATH);
		}
		else if (HelpDeskConstants.AdminOperation.status.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(REQUESTS_PATH).append(STATUS_URL_PATH);
		}
		else if (HelpDeskConstants.AdminOperation.assets.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(REQUESTS_PATH).append(ASSETS_URL_PATH);
		}
		else if (HelpDeskConstants.AdminOperation.sites.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(SITE_URL_PATH);
		}
		else if (HelpDeskConstants.AdminOperation.logged_in_tech.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(LOGGED_IN_TECH);
		}
		else if (HelpDeskConstants.AdminOperation.udf_fields.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(REQUESTS_PATH).append(METAINFO);
		}
		else if (HelpDeskConstants.AdminOperation.get_integrations.equals(adminOperationObject.getAdminOperation())) {	
			
			toReturn.append(INTEGRATIONS_URL_PATH);
		}
		else if (HelpDeskConstants.AdminOperation.enable_integration.equals(adminOperationObject.getAdminOperation())) {	
			
			// The `id` attribute goes in through `StringBuilder.append(Object)`, so an absent id
			// gives ".../integrations/null".
			toReturn.append(INTEGRATIONS_URL_PATH).append("/").append(adminOperationObject.getAttribute(HelpDeskConstants.SDPODJsonKeys.id.toString()));	//No I18N
		}
		
		else if (HelpDeskConstants.AdminOperation.portals.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(PORTALS_URL_PATH);
		}
				
		else if (HelpDeskConstants.AdminOperation.association_types.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(ASSOCIATION_TYPES_URL_PATH);
		}
		
		else if (HelpDeskConstants.AdminOperation.relationship_types.equals(adminOperationObject.getAdminOperation())) {	//No I18N
			
			toReturn.append(RELATIONSHIP_TYPES_URL_PATH);
		}
            
		return toReturn.toString();
	}

	/**
	 * The body is delegated entirely to the SDPOD admin JSON generator, built from the same object
	 * that chose the URL.
	 */
	@Override
	public String getInputData() {
		
		return SDPODAdminOperationsJsonGenerator.getAdminOperationJson(adminOperationObject);
	}
	
	/**
	 * Returns the inherited `urlPath` field rather than calling `getUrl` again.
	 */
	@Override
	public String getUrlPath() {
		
		return urlPath;
	}

	/**
	 * Gives the same string that was passed to the superclass as the operation name.
	 */
	@Override
	public String getOperation() {
		
		return adminOperationObject.getAdminOperation().toString();
	}
	
	@Override
	public HelpDeskConstants.Method getMethod() {
		
		// Every other operation is sent as GET, including any that `getUrl` did not recognise.
		if(HelpDeskConstants.AdminOperation.enable_integration.equals(adminOperationObject.getAdminOperation())) {
			
			return HelpDeskConstants.Method.PUT;
		}
		return HelpDeskConstants.Method.GET;
	}

}
