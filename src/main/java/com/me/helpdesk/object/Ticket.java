package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.constants.HelpDeskConstants.TicketField;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a ticket's standard fields twice: as typed properties and as entries in the fields map
 * keyed by TicketField names. Most setters write both, so the map is what getFields() and
 * toString() expose.
 */
public class Ticket implements Cloneable {

	/**
	 * -1 marks "no numeric id". Only the long-id constructor rejects negatives; setTicketId
	 * accepts any value.
	 */
	long ticketId = -1l;

	/**
	 * @return the ticketId
	 */
	public long getTicketId() {
		return ticketId;
	}

	private String sysId = null;

	private int reopenCode=-1;

	/**
	 * Not callable from outside, so a new ticket has to pass one of the checking constructors
	 * below.
	 */
	private Ticket() {
	}

	/**
	 * Only ADD_REQUEST may be created without a ticket id or sys_id. Any other operation,
	 * including null, throws InstantiationException.
	 */
	public Ticket(TicketOperation operation) throws Exception {
		if (operation == TicketOperation.ADD_REQUEST) {
			this.operation = operation;
		} else {
			throw new InstantiationException("Ticket Id / sys_id is manadatory");
		}
	}

	/**
	 * Zero is accepted and only negatives are rejected. The operation is stored unchecked and may
	 * be null.
	 */
	public Ticket(TicketOperation operation, long ticketId) throws Exception {
		if (ticketId < 0) {
			throw new InstantiationException("Ticket Id is invalid");
		}
		this.operation = operation;
		this.ticketId = ticketId;
	}

	/**
	 * sysId must be non-null and non-empty. A whitespace-only value still passes.
	 */
	public Ticket(TicketOperation operation, String sysId) throws InstantiationException {
		if (sysId != null && !"".equals(sysId)) {
			this.operation = operation;
			this.sysId = sysId;
		} else {
			throw new InstantiationException("sys_id is not valid");
		}
	}

	/**
	 * map with ticket fields
	 */
	private Map<String, String> fields = new HashMap<String, String>();

	/**
	 * map with custom field values
	 */
	private Map<String, TicketFieldValue> customFields = new HashMap<String, TicketFieldValue>();

	private String requester;
	private String subject;
	private String description;
	private String callbackURL;
	private String requesttemplate;
	private String priority;
	private String site;
	private String group;
	private String technician;
	private String level;
	private String status;
	private String service;
	private String category;
	private String subcategory;
	private String item;
	private String asset;
	private String account;
	private String customer;
	private String requester_name;
	private String configuration_items;
	private String impact;
	private TicketOperation operation;
	private String closeAccepted;
	private String closeComment;

	/**
	 * @return the asset
	 */
	public String getAsset() {
		return asset;
	}

	/**
	 * @param asset the asset to set
	 */
	public void setAsset(String asset) {
		// A null argument is stored as a null map entry, so the key stays in fields and toString
		// prints "null". The other field setters behave the same way.
		fields.put(TicketField.asset.toString(), asset);
		this.asset = asset;
	}
	
	public String getConfigurationItemData() {
		return configuration_items;
	}

	public void setConfigurationItemData(String ci) {
		fields.put(TicketField.configuration_items.toString(), ci);
		this.configuration_items = ci;
	}

	/**
	 * @return the requester
	 */
	public String getRequester() {
		return requester;
	}

	/**
	 * @param requester the requester to set
	 */
	public void setRequester(String requester) {
		this.requester = requester;
		fields.put(TicketField.requester.toString(), requester);
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
		fields.put(TicketField.subject.toString(), subject);
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
		fields.put(TicketField.description.toString(), description);
	}

	/**
	 * @return the callbackURL
	 */
	public String getCallbackURL() {
		return callbackURL;
	}

	/**
	 * @param callbackURL the callbackURL to set
	 */
	public void setCallbackURL(String callbackURL) {
		this.callbackURL = callbackURL;
		fields.put(TicketField.callbackURL.toString(), callbackURL);
	}

	/**
	 * @return the requesttemplate
	 */
	public String getRequesttemplate() {
		return requesttemplate;
	}

	/**
	 * @param requesttemplate the requesttemplate to set
	 */
	public void setRequesttemplate(String requesttemplate) {
		this.requesttemplate = requesttemplate;
		fields.put(TicketField.requesttemplate.toString(), requesttemplate);
	}

	/**
	 * @return the priority
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(String priority) {
		this.priority = priority;
		fields.put(TicketField.priority.toString(), priority);
	}

	/**
	 * @return the site
	 */
	public String getSite() {
		return site;
	}

	/**
	 * @param site the site to set
	 */
	public void setSite(String site) {
		this.site = site;
		fields.put(TicketField.site.toString(), site);
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @param group the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
		fields.put(TicketField.group.toString(), group);
	}

	/**
	 * @return the technician
	 */
	public String getTechnician() {
		return technician;
	}

	/**
	 * @param technician the technician to set
	 */
	public void setTechnician(String technician) {
		this.technician = technician;
		fields.put(TicketField.technician.toString(), technician);
	}

	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}

	/**
	 * @param level the level to set
	 */
	public void setLevel(String level) {
		this.level = level;
		fields.put(TicketField.level.toString(), level);
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
		fields.put(TicketField.status.toString(), status);
	}

	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @param service the service to set
	 */
	public void setService(String service) {
		this.service = service;
		fields.put(TicketField.service.toString(), service);
	}

	/**
	 * @param ticketId the ticketId to set
	 */
	public void setTicketId(long ticketId) {
		this.ticketId = ticketId;
	}

	/**
	 * @return the operation
	 */
	public TicketOperation getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(TicketOperation operation) {
		this.operation = operation;
	}

	/**
	 * @return the fields
	 */
	public Map<String, String> getFields() {
		return fields;
	}
	
	public String getCloseAccepted(){
		return this.closeAccepted;
	}
	
	public String getCloseComment(){
		return this.closeComment;
	}
	
	public void setCloseAccepted(String accepted){
		this.closeAccepted = accepted;
		fields.put(TicketField.closeAccepted.toString(), closeAccepted);
	}
	
	public void setCloseComment(String closeComment){
		this.closeComment = closeComment;
		fields.put(TicketField.closeComment.toString(), closeComment);
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
		fields.put(TicketField.category.toString(), category);
	}

	/**
	 * Lines follow HashMap iteration order, not the order the fields were set.
	 */
	@Override
	public String toString() {
		StringBuilder toReturn = new StringBuilder("Ticket:\n");
		for (Map.Entry<String, String> fieldEntry : fields.entrySet()) {
			toReturn.append(fieldEntry.getKey()).append(" : ").append(fieldEntry.getValue()).append("\n");
		}
		return toReturn.toString();
	}

	/**
	 * @return the item
	 */
	public String getItem() {
		return item;
	}

	/**
	 * @param item the item to set
	 */
	public void setItem(String item) {
		fields.put(TicketField.item.toString(), item);
		this.item = item;
	}
	

	/**
	 * @return the subcategory
	 */
	public String getSubcategory() {
		return subcategory;
	}

	/**
	 * @param subcategory the subcategory to set
	 */
	public void setSubcategory(String subcategory) {
		fields.put(TicketField.subcategory.toString(), subcategory);
		this.subcategory = subcategory;
	}

	/**
	 * Null or empty keys and values are skipped, so this cannot clear or blank a field. A key
	 * equal to a TicketField name replaces that map entry but leaves the typed property unchanged.
	 */
	public void setField(String key, String value) {
		if (key != null && value != null && !"".equals(key) && !"".equals(value)) {
			fields.put(key, value);
		}
	}

	/**
	 * Returns "" only for a null key. A key with no entry yields null.
	 */
	public String getField(String key) {
		String value = "";
		if (key != null ) {
			value = fields.get(key);
		}
		return value;
	}

	/**
	 * Skips null or empty keys and values the same way setField does. A repeated key replaces the
	 * earlier TicketFieldValue.
	 */
	public void setCustomField(String key, String value, String fieldType, boolean isCustomField) {
		if (key != null && value != null && !"".equals(key) && !"".equals(value)) {
			TicketFieldValue ticketFieldValue = new TicketFieldValue(key, value, fieldType, isCustomField);
			customFields.put(key, ticketFieldValue);
		}
	}

	/**
	 * Null both for a null key and for a key never set.
	 */
	public TicketFieldValue getCustomField(String key) {
		TicketFieldValue ticketFieldValue = null;
		if (key != null) {
			ticketFieldValue = customFields.get(key);
		}
		return ticketFieldValue;
	}

	/**
	 * Returns the live map, so changes made by the caller apply to this ticket.
	 */
	public Map<String, TicketFieldValue> getCustomFields() {
		return customFields;
	}

	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		fields.put(TicketField.account.toString(), account);
		this.account = account;
	}

	/**
	 * @return the customer
	 */
	public String getCustomer() {
		return customer;
	}

	/**
	 * @param customer the customer to set
	 */
	public void setCustomer(String customer) {
		fields.put(TicketField.customer.toString(),customer);
		this.customer = customer;
	}

	public String getSysId() {
		return sysId;
	}

	/**
	 * @param sysId the sysId to set
	 */
	public void setSysId(String sysId) {
		// Unlike the String constructor, this does not check for null or empty.
		this.sysId = sysId;
	}
	
	
	/**
	 * @return the impact
	 */
	public String getImpact()
	{
		return impact;
	}
	
	/**
	 * Kept only in the property. No entry goes into fields, so impact does not appear in
	 * getFields() or toString().
	 */
	public void setImpact(String impact)
	{
		this.impact=impact;
	}

	public String getRequesterName() {
		return requester_name;
	}

	/**
	 * @param requester_name the requester name to set
	 */
	public void setRequesterName(String requester_name) {
		this.requester_name = requester_name;
		fields.put(TicketField.requester_name.toString(), requester_name);
	}
	
	
	/**
	 * The -1 sentinel is replaced by 2 on first read and stored. After that the ticket reports 2
	 * until setReopenCode is called again.
	 */
	public int getReopenCode(){
		
		if(this.reopenCode == -1 ){ // falls back to the default reopen code when none was set
			this.reopenCode = HelpDeskConstants.REOPEN_STATE;
		}
		
		return this.reopenCode;
	}
	
	public void setReopenCode(int reopenCode){
		this.reopenCode = reopenCode;
	}
	@Override
	public Object clone() throws CloneNotSupportedException  {
		Ticket clone = (Ticket) super.clone();
		clone.fields = new HashMap<String, String>(fields);
		clone.customFields = new HashMap<String, TicketFieldValue>(customFields);
		return clone;
	}

}
