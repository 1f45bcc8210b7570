package com.me.helpdesk.constants;

import java.io.File;

/**
 * Constants for help desk integration
 *
 */
public interface HelpDeskConstants {
	/**
	 * Implementing classes see these constants unqualified. Every field here is implicitly public,
	 * static and final, whatever modifiers it shows.
	 */
	String HOST_NAME = "HOST_NAME";
	String PORT_NO = "PORT_NO";
	String REST_API_KEY = "REST_API_KEY";
	String PROTOCOL = "PROTOCOL";

	String USER_NAME = "USER_NAME";
	String PASSWORD = "PASSWORD";

	String INSTANCE = "INSTANCE";
	String ACCESS_TOKEN = "ACCESS_TOKEN";
	String IS_OAUTH = "IS_OAUTH";

	String ME_APM_HEADER = "ME-APM-Version";
	String SDPOD_ACCEPT_HEADER_VALUE = "vnd.manageengine.com.v3+json";
	/**
	 * The trailing space is part of the value, so a token appended after it stays separated from
	 * the scheme word.
	 */
	String SDPOD_OAUTH_AUTHORIZATION_HEADER_VALUE = "Zoho-oauthtoken ";

	/**
	 * This is resolved once, when the interface is initialised, and later changes to
	 * webnms.rootdir are not seen. If the property is unset, concatenation gives a path starting
	 * with "null".
	 */
	String BULK_DATA_DIRECTORY = System.getProperty("webnms.rootdir") + File.separator + "HelpDesk";
	String SDPCLOUD_ZIP_FILE_DIRECTORY = System.getProperty("webnms.rootdir") + File.separator + "SDPCloud";
	/**
	 * This must stay below SDPCLOUD_ZIP_FILE_DIRECTORY. Placed above it, the qualified reference
	 * would still compile but would read null. With rootdir /opt/app on Unix the value is
	 * /opt/app/SDPCloud/JOBID.txt.
	 */
	String SDPCLOUD_JOBID_FILE = HelpDeskConstants.SDPCLOUD_ZIP_FILE_DIRECTORY + File.separator + "JOBID.txt";

	String RELATIONSHIP_BULK_DATA_DIRECTORY = System.getProperty("webnms.rootdir") + File.separator
			+ "CMDBRelationshipData";
	String SDPCLOUD_RELATIONSHIP_ZIP_FILE_DIRECTORY = System.getProperty("webnms.rootdir") + File.separator
			+ "SDPCloudRelationship";
	/**
	 * Same ordering rule as SDPCLOUD_JOBID_FILE: keep it below the relationship zip directory it
	 * is built from.
	 */
	String SDPCLOUD_RELATIONSHIP_JOBID_FILE = HelpDeskConstants.SDPCLOUD_RELATIONSHIP_ZIP_FILE_DIRECTORY
			+ File.separator + "RELATIONSHIP_JOBID.txt";
	String ADD = "ADD";
	String UPDATE = "UPDATE";
	String DELETE = "DELETE";
	String CLOSE = "CLOSE";
	String ALL = "*";

	String SINGLE_LINE = "single-line";
	String MULTI_LINE = "multi-line";
	String NUMBER = "number";
	String DATE_TIME = "datetime";
	String PICK_LIST = "pick-list";

	String CONFIGURATIONITEMHANDLER = "CONFIGURATIONITEMHANDLER";
	String TICKETHANDLER = "TICKETHANDLER";
	String REQUESTHANDLER = "REQUESTHANDLER";
	String XMLCONVERTER = "XMLCONVERTER";
	String REQOBJGENERATOR = "REQOBJGENERATOR";
	String CITYPEATTRHANDLER = "CITYPEATTRHANDLER";
	String ACCOUNT_ID = "ACCOUNTID";
	String CUSTOMER_ID = "CUSTOMERID";
	String SITE_ID = "SITEID";
	String CATEGORY_ID = "CATEGORYID";
	String SUB_CATEGORY_ID = "SUBCATEGORYID";
	String SUPPORT_GROUP_ID = "SUPPORTGROUPID";

	String REQUEST_TEMPLATE_ID = "REQUEST_TEMPLATE_ID";
	String GROUP_MEMBER_IDS = "GROUP_MEMBER_IDS";
	String ASSET_NAME = "ASSET_NAME";
	String SITE_NAME = "SITENAME";

	String NAME = "NAME";
	String VALUE = "VALUE";
	String POLICIES = "POLICIES";
	String POLICY = "POLICY";
	String HANDLERS = "HANDLERS";
	String CLASS = "CLASS";
	String HELPDESKCONF = "HELPDESKCONF";
	String FACTORY = "FACTORY";
	String PREFERENCES = "PREFERENCES";
	String PREFERENCE = "PREFERENCE";
	String MONITORTYPE = "MONITORTYPE";
	String PARENTMONITORTYPE = "PARENTMONITORTYPE";

	String DISPLAYNAME = "Display Name";
	String DISPLAYNAMEI18NKEY = "am.webclient.common.displayname.text";
	String CINAME = "CINAME";

	String MGDISPLAYNAME = "MGDISPLAYNAME";
	String CIDISPLAYNAME = "CIDISPLAYNAME";

	String HD_CONNECTION_SETTINGS = "HD_CONNECTION_SETTINGS";
	String XML_HANDLER_CONF = "XML_HANDLER_CONF";

	public static final int UNABLE_TO_PERFORM_REQ_OPERATION = 3016;
	public static final int DUPLICATE_RECORD = 3024;

	/**
	 * An empty marker type, so the CI type field enums below can be passed and held under one
	 * type.
	 */
	interface CITypeField {

	}

	enum CITypeCommonFields implements CITypeField {//No Classification
		Name,//No I18N
		DisplayName;//No I18N
	}

	enum SDPCITypeField implements HelpDeskConstants.CITypeField {
		IsAsset,//No I18N
		Type,//No I18N
		Category,//No I18N
		Parent,//No I18N
		Description//No I18N
	}

	/**
	 * name() returns the identifier exactly as spelled, for example api_plural_name, so renaming a
	 * constant in these enums changes the text it produces.
	 */
	enum SDPCloudCITypeField implements HelpDeskConstants.CITypeField {
		inherits,//No I18N
		display_name,//No I18N
		name,//No I18N
		api_plural_name,//No I18N
		id,//No I18N
		display_name_plural,//No I18N
		ci_type//No I18N
	}

	enum RecordType {
		SUCCESS,//No I18N
		FAILURE;//No I18N
	}

	/**
	 * callbackURL and callback_url are separate constants with different name() text.
	 */
	enum TicketField {
		requester, subject, description, callbackURL, requesttemplate, priority, site, group, technician, level,//No I18N
		status, service, closeAccepted, closeComment, category, subcategory, item, asset, account, customer,//No I18N
		template, assets, //No I18N
		callback_url, requester_name, configuration_items , impact , urgency ;//No I18N
	}

	enum AdminOperation {
		category, categories, subcategory, subcategories, item, items, status, statuses, level, mode, impact,//No I18N
		urgency, priority, priorities, request_template, request_templates, supportgroup, technician, requester,//No I18N
		account, accounts, customers, site, sites, techgroup, urgencyFromTaskTable,//No I18N
		groups, template, assets, group, logged_in_tech, technician_group, support_group, udf_fields, metainfo,//No I18N
		get_integrations, enable_integration, portals, build_version , 
		groups_default_settings, sdpop_default_template , sdpcloud_default_template , mandatory_fields , sdpop_mandatory_fields ,
		relationship_types , association_types ;//No I18N
	}

	enum CMDBBoolean {
		YES, NO, UNKNOWN;//No I18N
	}

	/**
	 * Several entries repeat the String handler keys above, such as TICKETHANDLER. The enum also
	 * has entries with no String twin, such as MEDIATOR and DAO, so changing one spelling does not
	 * update the other.
	 */
	enum Handler {
		CONFIGURATIONITEMHANDLER, TICKETHANDLER, TICKETNOTESHANDLER, REQUESTHANDLER, XMLCONVERTER,//No I18N
		CONFIGURATIONITEMTYPEHANDLER, REQOBJGENERATOR, CIRELATIONSHIPHANDLER, CITYPEATTRHANDLER, MEDIATOR, ADMINOPERATIONSHANDLER, DAO;//No I18N
	}

	enum SDPODCIJsonKeys {
		meta, entity, source_name, source_id, instance_id, data_source, import_history, identifier_value,//No I18N
		filename, ids, entity_id, operation;//No I18N
	}

	/**
	 * These repeat values also held as String constants below, for example id matches ID_SDPOD and
	 * list_info matches LIST_INFO. The two sets are not linked.
	 */
	enum SDPODJsonKeys {
		id, name, status, status_code, list_info, row_count, has_more_rows, internal_name, response_status,//No I18N
		display_name, ci_type, ci_types, api_plural_name, inherits, field, fields, cmdb, sub_module, start_index,//No I18N
		fields_required, messages, message, department_type, is_enabled //No I18N
	}

	enum SDPODJsonSearchKeys {
		is, and, children, or, search_criteria, like, condition, value, values, logical_operator;//No I18N
	}

	enum SDPODUdfKeys {
		field_type, field_key, module, sub_module, udf_fields, ci_attributes;//No I18N
	}

	/**
	 * The two constants differ in case, and name() keeps it: "success" and "COMPLETED".
	 */
	enum SDPODResponseValues {
		success, COMPLETED;//No I18N
	}

	enum ServiceNowCIJsonKeys {
		attributes, element, type, column_label, internal_type, max_length;//No I18N
	}

	/**
	 * List of operations which can be performed
	 */
	public enum Operation {
		add, update, delete, read,zipUpload,zipPoll,zipImportHistory;//No I18N
	}

	public enum CITypeOperation {
		add, update, delete, read , saveTemplate , checkAvailability;//No I18N
	}

	public enum Modules {
		TICKET, CI, CI_TYPE, CI_RELATIONSHIP, CI_TYPE_ATTRIBUTE, ADMIN_OPERATION, TICKET_NOTES;//No I18N
	}

	public enum TicketOperation {
		ADD_REQUEST, EDIT_REQUEST, DELETE_REQUEST, CLOSE_REQUEST, GET_REQUEST, ADD_RESOLUTION;//No I18N
	}

	public enum TicketNotesOperation {
		ADD_NOTE, EDIT_NOTE, DELETE_NOTE, GET_NOTE;//No I18N
	}

	/**
	 * The names match the HTTP method tokens, so name() yields "GET", "PATCH" and so on.
	 */
	public enum Method {
		PUT, GET, POST, PATCH, DELETE;//No I18N
	}

	public static final String RESOURCEID = "RESOURCEID";

	public static final String CIID = "CIID";
	public static final String RESOURCEGROUP = "RESOURCEGROUP";
	public static final String SUBGROUP = "SUBGROUP";
	public static final String LEVEL = "LEVEL";
	public static final String HATYPEID = "HATYPEID";


	//To Detect the server is up or not
	public static final int UNABLE_TO_CONNECT = 404;//No I18N
	public static final String UNABLE_TO_CONNECT_MSG = "UNABLE TO CONNECT";//No I18N

	/**
	 * Each monitor task has its own name, class and timing constants. The SDPOD, ServiceNow and
	 * SDPV3 values are equal, but changing one leaves the others as they are.
	 */
	public static final String HD_MONITOR_TASK_NAME = "HDMonitorTask";//No I18N
	public static final String HD_MONITOR_TASK_CLASS = "com.me.helpdesk.scheduler.HDMonitorTask";//No I18N
	public static final int HD_MONITOR_TASK_INITIAL_DELAY = 5000;
	public static final int HD_MONITOR_TASK_SCHEDULE_INTERVAL = 30000;

	//Sync

	public static final String RESPONSEADAPTER = "RESPONSEADAPTER";
	public static final String JSONPROCESSOR = "JSONPROCESSOR";

	public static final String ADMIN_OPERATION_OBJECT = "ADMIN_OPERATION_OBJECT";
	//End

	/*****************************************
							ServiceNow Related Keys
	 *****************************************/

	public static final String RESULT_KEY = "result";//No I18N
	public static final String ERROR_KEY = "error";//No I18N
	public static final String SUBJECT_KEY = "short_description";//No I18N
	public static final String CATEGORY_KEY = "category";//No I18N
	public static final String SUBCATEGORY_KEY = "subcategory";//No I18N
	public static final String CREATEDDATE_KEY = "sys_created_on";//No I18N
	public static final String DESCRIPTION_KEY = "description";//No I18N
	public static final String SYS_ID = "sys_id";//No I18N
	public static final String URGENCY_KEY = "urgency";//No I18N
	public static final String IMPACT_KEY = "impact";//No I18N
	public static final String CLOSE_CODE_KEY = "close_code";//No I18N
	public static final String INCIDENT_STATE_KEY = "incident_state";//No I18N
	public static final String CLOSE_NOTES = "close_notes";//No I18N
	public static final String WORK_NOTES_KEY = "work_notes";//No I18N
	public static final String CLOSED_AT_KEY = "closed_at";//No I18N
	public static final String GROUP = "assignment_group";//No I18N
	public static final String ASSIGNED_TO = "assigned_to";//No I18N
	public static final String CMDB_CI = "cmdb_ci";//No I18N


	public static final int CLOSE_STATE = 7;
	public static final int REOPEN_STATE = 2;
	String CLOSE_CODE = "Closed/Resolved by Caller";//No I18N

	/**
	 * A smaller number means a higher level: HIGH is 1 and LOW is 3.
	 */
	public static final int HIGH = 1;
	public static final int MEDIUM = 2;
	public static final int LOW = 3;


	//ServiceNow Monitor Task
	public static final String SERVICENOW_MONITOR_TASK_NAME = "ServiceNowMonitorTask";//No I18N
	public static final String SERVICENOW_MONITOR_TASK_CLASS = "com.me.helpdesk.scheduler.ServiceNowMonitorTask";//No I18N
	public static final int SERVICENOW_MONITOR_TASK_INITIAL_DELAY = 5000;
	public static final int SERVICENOW_MONITOR_TASK_SCHEDULE_INTERVAL = 30000;

	/*****************************************
							SDPOD Related Keys
	 *****************************************/

	public static final String NO_RECORD_FOUND = "no record found";

	//SDPOD Monitor Task
	public static final String SDPOD_MONITOR_TASK_NAME = "SDPODMonitorTask";//No I18N
	public static final String SDPOD_MONITOR_TASK_CLASS = "com.me.helpdesk.scheduler.SDPODMonitorTask";//No I18N
	public static final int SDPOD_MONITOR_TASK_INITIAL_DELAY = 5000;
	public static final int SDPOD_MONITOR_TASK_SCHEDULE_INTERVAL = 30000;

	//SDPMSP Monitor Task
	public static final String SDPMSP_MONITOR_TASK_NAME = "SDPMSPMonitorTask";//No I18N
	/**
	 * The SDPMSP task has no delay or interval constants of its own here.
	 */
	public static final String SDPMSP_MONITOR_TASK_CLASS = "com.me.helpdesk.scheduler.SDPMSPMonitorTask";//No I18N

	/**
	 * Several keys join two names with '#', and CMDB_JOB_ID_KEY joins them with '.'. The separator
	 * is part of the stored value.
	 */
	String CREATED_TIME_SDPOD = "created_time#value";//No I18N
	String ID_SDPOD = "id";//No I18N
	String STATUS_SDPOD = "response_status#status";//No I18N
	String STATUSCODE_SDPOD = "response_status#statusCode";//No I18N
	String RESPONSE_STATUS = "response_status";//No I18N
	String STATUS_CODE = "status_code";//No I18N
	String STATUS = "status";//No I18N
	String LIST_INFO = "list_info";//No I18N
	String ROW_COUNT = "row_count";//No I18N
	String HAS_MORE_ROWS = "has_more_rows";//No I18N
	String NAME_SDPOD = "name";//No I18N
	String INTERNAL_NAME = "internal_name";//No I18N
	String REQUEST_SUBJECT = "request#subject";//No I18N
	String REQUEST_DESCRIPTION = "request#description";//No I18N
	String TECHNICIANS = "technicians";//No I18N
	String UDF_FIELDS = "fields#udf_fields";//No I18N
	String FIELDS = "fields";//No I18N
	String TYPE = "type";//No I18N
	String STRINGTYPE = "string";//No I18N
	String DISPLAY_NAME = "display_name";//No I18N
	String IMPORT = "import";//No I18N
	String CMDB = "cmdb";//No I18N
	String MESSAGE = "message";//No I18N
	/**
	 * 4000 milliseconds is four seconds.
	 */
	long WAIT_TIME_IN_MILLIS = 4000;
	String NOTIFY_TECHNICIAN = "notify_technician"; // NO I18N
	String MARK_FIRST_RESP = "mark_first_response"; // NO I18N
	String ADD_TO_LINKED_REQ = "add_to_linked_requests"; // NO I18N
	String SHOW_TO_REQUESTER = "show_to_requester"; // NO I18N
	String DESCRIPTION = "description"; // NO I18N
	String MESSAGES = "messages"; // NO I18N

	/*****************************************
							SDPV3 Related Keys
	 *  
	 *****************************************/

	//SDPV3 Monitor Task
	String SDPV3_MONITOR_TASK_NAME = "SDPV3MonitorTask";//No I18N
	String SDPV3_MONITOR_TASK_CLASS = "com.me.helpdesk.scheduler.SDPV3MonitorTask";//No I18N
	int SDPV3_MONITOR_TASK_INITIAL_DELAY = 5000;
	int SDPV3_MONITOR_TASK_SCHEDULE_INTERVAL = 30000;
	String SDPV3_INTERNALNAME = "internalname";//No I18N
	String REQUEST_NOTE = "request_note";//No I18N
	String NOTE = "note";//No I18N
	/**
	 * This holds "id", the same value as ID_SDPOD, but the two are separate constants.
	 */
	String SDPV3_CMDB_ID = "id";//No I18N
	String SDPV3_CMDB_CIID = "ciid";//No I18N
	String SDPV3_CMDB_NAME = "name";//No I18N
	String SDPV3_CMDB_DEVICE_TYPE = "device_type";//No I18N
	/**
	 * This value ends with an underscore, unlike the other keys here.
	 */
	String SDPV3_CMDB_SINGLE_LINE = "sline_";//No I18N
	String SDPV3_CMDB_DEVICE_INFO = "device_info";//No I18N
	String SDPV3_CMDB_META_INFO = "meta_info";//No I18N
	String SDPV3_CMDB_FIELDS = "fields";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_DISPLAY_NAME = "display_name";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_FIELD_TYPE = "type";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_DISPLAY_TYPE = "display_type";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_TO_BE_DELETED = "to_be_deleted";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_SINGLE_LINE_TYPE = "Single Line";//No I18N
	String SDPV3_CMDB_PARENT_TYPE = "parent";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_INTEGRATION_RELATIONSHIP = "integration_relationship";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_SOURCE_DEVICE = "source_device";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_DESTINATION_DEVICE = "destination_device";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_RELATIONSHIP_TYPE = "relationship_type";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_SOURCE_INSTANCE_ID = "source_instance_id";//No I18N // NO OTHERTRANS
	String SDPV3_CMDB_DESTINATION_INSTANCE_ID = "destination_instance_id";//No I18N // NO OTHERTRANS
	/**
	 * Unlike WAIT_TIME_IN_MILLIS, this name carries no unit, so do not compare the two without
	 * checking how each is used.
	 */
	long CMDB_RELATIONSHIP_API_WAIT_TIME = 60 ;//No I18N
	/* SDPCloud Zoho inventory related values */

	String SDPCLOUD_CI_RELATIONSHIP = "ci_relationship" ;//No I18N
	String SDPCLOUD_RELATED_CI = "related_ci" ;//No I18N // NO OTHERTRANS
	String SDPCLOUD_RELATED_CITYPE = "related_citype" ;//No I18N // NO OTHERTRANS
	String SDPCLOUD_SOURCE_CI = "source" ;//No I18N // NO OTHERTRANS
	String SDPCLOUD_SOURCE_CITYPE = "source_citype" ;//No I18N // NO OTHERTRANS
	String SDPCLOUD_INVERSE_NAME = "inverse_name" ;//No I18N // NO OTHERTRANS
	String SDPCLOUD_FILE_NAME = "file_name" ;//No I18N // NO OTHERTRANS
	String SDPCLOUD_RESPONSE = "response" ;//No I18N // NO OTHERTRANS
	String CMDB_JOB_ID = "JOB_ID" ;//No I18N // NO OTHERTRANS
	String CMDB_JOB_ID_KEY = "job_id.id" ;//No I18N // NO OTHERTRANS
	/* SDPCloud Zoho inventory related values */
	
	public int SDPCLOUD_JSON_MAX_COUNT = 3000;
}
