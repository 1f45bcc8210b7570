/*
 * Builds requests for admin lookups and one integration update against the v3 API of the cloud MSP
 * flavour. Unlike the desk adapter, the full path is computed once, in the static getUrl, before
 * the superclass is constructed. getUrlPath just hands back the stored urlPath. Id attributes read
 * from the operation object must be numeric before they enter the path. getMethod and getInputData
 * read the same stored object: the request is PUT for enable_integration and GET for every other
 * operation.
 */
package com.me.helpdesk.request.sdpmspcloud;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.json.sdpmspcloud.SDPMSPCloudAdminOperationsJsonGenerator;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.request.AbstractRequestAdapter;

public class SDPMSPCloudAdminOperationReqAdapter extends AbstractRequestAdapter {
    /**
     * Kept for getInputData, getOperation and getMethod; the path is fixed at construction and
     * does not follow later changes to this object.
     */
    AdminOperationObject adminOperationObject;
    /**
     * The base has no trailing slash and every suffix below starts with one, so segments join
     * without doubled separators.
     */
    private static final String ADMIN_OPERATION_URL_PATH = "/api/v3";
    private static final String REQUESTS_PATH = "/requests";
    private static final String CUSTOMERS_URL_PATH = "/customers";
    private static final String SITES_URL_PATH = "/sites";
    private static final String GROUPS_URL_PATH = "/_groups";
    private static final String CATEGORIES_URL_PATH = "/categories";
    private static final String SUB_CATEGORY_URL_PATH = "/subcategory";
    private static final String ITEM_URL_PATH = "/item";    
    private static final String PRIORITY_URL_PATH = "/priority";
    private static final String STATUS_URL_PATH = "/status";
    private static final String TECHNICIAN_URL_PATH = "/technician";
    private static final String TEMPLATE_URL_PATH = "/template";
    private static final String REQUEST_TEMPLATES_URL_PATH = "/request_templates";
    private static final String MANDATORY_FIELDS_URL_PATH = "/_mandatory_fields";
    private static final String PORTALS_URL_PATH = "/portals";
    private static final String INTEGRATIONS_URL_PATH = "/integrations";
    private static final String METAINFO_URL_PATH = "/_metainfo";
    private static final String API_V3_GROUPS_URL_PATH = "/groups";
    // Only numeric ids may be placed into the URL path
    private static String validateId(String id) {
        // A null id passes through unchanged, and an empty string fails because the pattern needs
        // at least one digit; e.g. "42" is returned while "4a" throws.
        if (id != null && !id.matches("\\d+")) {
            throw new IllegalArgumentException("Invalid ID: " + id);
        }
        return id;
    }
    public SDPMSPCloudAdminOperationReqAdapter(AdminOperationObject adminOperationObject, String technKey) {
        // getUrl can throw IllegalArgumentException, so a non-numeric id aborts construction
        // before any field is assigned.
        super(getUrl(adminOperationObject), HelpDeskConstants.Modules.ADMIN_OPERATION, adminOperationObject.getAdminOperation().toString(), "json", technKey);
        this.adminOperationObject = adminOperationObject;
        this.setAttribute("ADMIN_OPERATION_OBJECT", adminOperationObject);
    }
    
    private static String getUrl(AdminOperationObject adminOperationObject) {
        StringBuilder toReturn = new StringBuilder(ADMIN_OPERATION_URL_PATH);
        
		// All four ids are validated up front, whatever the operation, so a non-numeric CUSTOMERID
		// stops even a categories lookup; the casts assume String values.
		String customerId = validateId((String) adminOperationObject.getAttribute("CUSTOMERID"));
		String siteId = validateId((String) adminOperationObject.getAttribute("SITEID"));
        String groupId =  validateId((String) adminOperationObject.getAttribute("SUPPORTGROUPID")); 
        String requestTemplateId = validateId((String) adminOperationObject.getAttribute("REQUEST_TEMPLATE_ID"));
        if (HelpDeskConstants.AdminOperation.customers.equals(adminOperationObject.getAdminOperation())) 
        {
            toReturn.append(CUSTOMERS_URL_PATH);
        } 
        else if (HelpDeskConstants.AdminOperation.sites.equals(adminOperationObject.getAdminOperation())) 
        {
            // E.g. CUSTOMERID "7" gives "/api/v3/customers/7/sites".
            toReturn.append(CUSTOMERS_URL_PATH).append("/").append(customerId).append(SITES_URL_PATH);  
        } 
        
        else if (HelpDeskConstants.AdminOperation.groups.equals(adminOperationObject.getAdminOperation())
                || HelpDeskConstants.AdminOperation.group.equals(adminOperationObject.getAdminOperation())
                || HelpDeskConstants.AdminOperation.support_group.equals(adminOperationObject.getAdminOperation())) 
        {
            // Three operation names share the groups path under a customer and site; e.g.
            // CUSTOMERID "7" and SITEID "3" give "/api/v3/customers/7/sites/3/_groups".
            toReturn.append(CUSTOMERS_URL_PATH).append("/").append(customerId).append(SITES_URL_PATH).append("/").append(siteId).append(GROUPS_URL_PATH);
        } 
        else if (HelpDeskConstants.AdminOperation.categories.equals(adminOperationObject.getAdminOperation())) {
            toReturn.append(CATEGORIES_URL_PATH);
        } else if (HelpDeskConstants.AdminOperation.subcategory.equals(adminOperationObject.getAdminOperation())) {
           toReturn.append(REQUESTS_PATH).append(SUB_CATEGORY_URL_PATH); 
        } else if (HelpDeskConstants.AdminOperation.item.equals(adminOperationObject.getAdminOperation())) {
            toReturn.append(REQUESTS_PATH).append(ITEM_URL_PATH); 
        } else if (HelpDeskConstants.AdminOperation.priority.equals(adminOperationObject.getAdminOperation())) {
            toReturn.append(REQUESTS_PATH).append(PRIORITY_URL_PATH); 
        } else if (HelpDeskConstants.AdminOperation.status.equals(adminOperationObject.getAdminOperation())) {
            toReturn.append(REQUESTS_PATH).append(STATUS_URL_PATH); 
        } 
        else if (groupId == null && HelpDeskConstants.AdminOperation.technician.equals(adminOperationObject.getAdminOperation())) {
            toReturn.append(REQUESTS_PATH).append(TECHNICIAN_URL_PATH);
        }else if(groupId !=null && HelpDeskConstants.AdminOperation.technician.equals(adminOperationObject.getAdminOperation())){
        	toReturn.append(API_V3_GROUPS_URL_PATH).append("/").append(groupId);
        }
        else if (HelpDeskConstants.AdminOperation.technician_group.equals(adminOperationObject.getAdminOperation())){
            // technician_group resolves to the same path as the technician lookup without a group.
            toReturn.append(REQUESTS_PATH).append(TECHNICIAN_URL_PATH);
        }
        else if (HelpDeskConstants.AdminOperation.template.equals(adminOperationObject.getAdminOperation()) || HelpDeskConstants.AdminOperation.sdpcloud_default_template.equals(adminOperationObject.getAdminOperation())) {
            // The template id is optional here and for request_template below; when it is null,
            // the list path is kept.
            toReturn.append(REQUESTS_PATH).append(TEMPLATE_URL_PATH);
            if (requestTemplateId != null)
            {
                toReturn.append("/").append(requestTemplateId);  
            }
        }else if (HelpDeskConstants.AdminOperation.request_template.equals(adminOperationObject.getAdminOperation())) {
            toReturn.append(REQUEST_TEMPLATES_URL_PATH);
            if (requestTemplateId != null)
            {
                toReturn.append("/").append(requestTemplateId);  
            }
        }
        else if (HelpDeskConstants.AdminOperation.mandatory_fields.equals(adminOperationObject.getAdminOperation())) {
            // The template id always sits between the templates path and the mandatory-fields
            // suffix, e.g. "/api/v3/request_templates/12/_mandatory_fields".
            toReturn.append(REQUEST_TEMPLATES_URL_PATH).append("/").append(requestTemplateId).append(MANDATORY_FIELDS_URL_PATH);
        }else if(HelpDeskConstants.AdminOperation.udf_fields.equals(adminOperationObject.getAdminOperation())){
            toReturn.append(REQUESTS_PATH).append(METAINFO_URL_PATH);
        }
        else if(HelpDeskConstants.AdminOperation.portals.equals(adminOperationObject.getAdminOperation())){
        	toReturn.append(PORTALS_URL_PATH);
        }
        else if(HelpDeskConstants.AdminOperation.get_integrations.equals(adminOperationObject.getAdminOperation())){
			toReturn.append(INTEGRATIONS_URL_PATH);
		}
        else if(HelpDeskConstants.AdminOperation.enable_integration.equals(adminOperationObject.getAdminOperation())){
			// The integration id is read under the SDPODJsonKeys.id key and, like the ids above, must
			// be numeric.
			toReturn.append(INTEGRATIONS_URL_PATH).append("/").append(validateId((String) adminOperationObject.getAttribute(HelpDeskConstants.SDPODJsonKeys.id.toString())));
		}
        // An operation matching no branch leaves the bare "/api/v3" base.
        return toReturn.toString();
    }

    @Override
    public String getInputData() {

        return SDPMSPCloudAdminOperationsJsonGenerator.getAdminOperationJson(this.adminOperationObject);
    }

    @Override
    public String getUrlPath() {
        // Returns the path fixed by getUrl unchanged; nothing is recomputed per call.
        return urlPath;
    }

    @Override
    public String getOperation() {
        // Reads the operation name from the stored object, which is the same string handed to the
        // superclass at construction.
        return adminOperationObject.getAdminOperation().toString();
    }

    @Override
    public HelpDeskConstants.Method getMethod() {
			// enable_integration is the only write here and is sent as PUT; every other operation,
			// including one with no path branch, is a GET.
			if(HelpDeskConstants.AdminOperation.enable_integration.equals(adminOperationObject.getAdminOperation())){
				return HelpDeskConstants.Method.PUT; 
			}
            return HelpDeskConstants.Method.GET;
    }
}
