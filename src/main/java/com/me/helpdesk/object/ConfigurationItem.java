/*
 * Describes one configuration item: its name, its type, the operation to apply, and its attributes
 * split into plain fields, mandatory fields, multi-valued fields (name to a nested map), mandatory
 * multi-valued fields, and a list of mandatory field names. The constructor seeds the mandatory
 * fields with "Name" and "CI Type". The add methods ignore a null or empty key and a null value.
 * The set methods merge into the existing collections instead of replacing them, and the getters
 * return those live collections.
 */
package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationItem extends Attributes implements
		HelpDeskConstants {
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// super.toString() is appended right after the operation value with no separator, inside
		// the closing bracket.
		builder.append("ConfigurationItem [\nciName=").append(ciName).append(",\n ciType=").append(ciType)
				.append(",\n fields=").append(fields).append(",\n mandatoryFields=").append(mandatoryFields)
				.append(",\n mandatoryMultiValuedFields=").append(mandatoryMultiValuedFields).append(",\n multiValuedFields=").append(multiValuedFields)
				.append(",\n mandatoryFieldsList=").append(mandatoryFieldsList).append(",\n operation=").append(operation).append(super.toString()).append("]");
		return builder.toString();
	}
	private String ciName;
	private String ciType;
	/**
	 * Being private, this constructor leaves the three-argument one as the only way for other
	 * classes to create an item.
	 */
	private ConfigurationItem(){}
	/**
	 * Field initializers run before this body, so mandatoryFields already exists here. A null name
	 * or type is stored under its key as a null value.
	 */
	public ConfigurationItem(String ciName, String ciType, Operation operation){
		this.ciName=ciName;
		this.ciType=ciType;
		this.operation=operation;
		mandatoryFields.put("Name",ciName);
		mandatoryFields.put("CI Type", ciType);
	}
	
	public void setOperation(Operation operation){
		this.operation = operation;
	}
	
	public String getCiName() {
		return ciName;
	}
	public String getCiType() {
		return ciType;
	}

	/**
	 * Only the field changes; the "Name" entry in mandatoryFields keeps the value given to the
	 * constructor.
	 */
	public void setCiName(String ciName) {
		this.ciName = ciName;
	}
	private Map<String, String> fields=new HashMap<String, String>();
	private Map<String, String> mandatoryFields=new HashMap<String, String>();
	private Map<String, Map<String,String>> mandatoryMultiValuedFields=new HashMap<String, Map<String,String>>();
	private Map<String, Map<String,String>> multiValuedFields=new HashMap<String, Map<String,String>>();
	private List<String> mandatoryFieldsList=new ArrayList<String>();
	private HelpDeskConstants.Operation operation;
	
	/**
	 * Returns the same field as getOperation.
	 */
	public HelpDeskConstants.Operation getOperatikon() {
		return operation;
	}
	/**
	 * A repeated key overwrites the earlier value.
	 */
	public void addField(String key,String value){
		
		if(key!=null && !key.equals("") && value!=null){
			fields.put(key, value);
		}
	}
	public void addMultiValuedField(String key,Map<String,String> value){
		
		if(key!=null && !key.equals("") && value!=null){
			multiValuedFields.put(key, value);
		}
	}
	
	public void addMandatoryMultiValuedField(String key,Map<String,String> value){
		
		if(key!=null && !key.equals("") && value!=null){
			mandatoryMultiValuedFields.put(key, value);
		}
	}
	public void addMandatoryField(String key,String value){
		
		if(key!=null && !key.equals("") && value!=null){
			mandatoryFields.put(key, value);
		}
	}
	/**
	 * Duplicate names are kept, since the list is never de-duplicated.
	 */
	public void addInMandatoryFieldList(String key){
		if(key!=null && !key.equals("") ){		
			mandatoryFieldsList.add(key);
		}
	}
	public Map<String, String> getMandatoryFields(){
		return mandatoryFields;
	}
	public Map<String, Map<String,String>> getMultiValuedFields(){
		return multiValuedFields;
	}
	public Map<String, String> getFields(){
		return fields;
	}
	public Map<String, Map<String,String>> getMandatoryMultiValuedFields(){
		return mandatoryMultiValuedFields;
	}
	/**
	 * Returns the live list as a raw List.
	 */
	public List getManadatoryFieldsList(){
		return mandatoryFieldsList;
	}
	/**
	 * putAll keeps existing entries and overwrites the same keys. Unlike addField, it does not
	 * filter out empty keys or null values.
	 */
	public void setFields(Map<String,String> fields){
		if (fields!=null){
			this.fields.putAll(fields);
		}
	}
	public void setMandatoryFields(Map<String,String> mandatoryFields){
		if ((mandatoryFields!=null)){
			this.mandatoryFields.putAll(mandatoryFields);
		}
	}
	public void setMandatorymultiValuedFields(Map<String,Map<String,String>> mandatoryMultiValuedFields){
		if((mandatoryMultiValuedFields!=null)){
			this.mandatoryMultiValuedFields.putAll(mandatoryMultiValuedFields);
		}
	}
	public void setmultiValuedFields(Map<String,Map<String,String>> multiValuedFields){
		if((multiValuedFields!=null)){
			this.multiValuedFields.putAll(multiValuedFields);
		}
	}
	/**
	 * Appends to the current list, so entries added earlier and duplicates stay.
	 */
	public void setMandatoryFieldsList(List<String> mandatoryFieldsList){
		if((mandatoryFieldsList!=null)){
			this.mandatoryFieldsList.addAll(mandatoryFieldsList);
		}
	}
	public Operation getOperation() {
		return operation;
	}
}
