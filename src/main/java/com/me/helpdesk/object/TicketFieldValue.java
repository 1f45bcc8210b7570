package com.me.helpdesk.object;

/**
 * The value of a ticket field with its field type, and whether it is a custom (user defined)
 * field.
 */
public class TicketFieldValue {

	private String fieldName;
	private String fieldValue;
	private String fieldType;
	private boolean isCustomField;

	public TicketFieldValue(String fieldName, String fieldValue, String fieldType, boolean isCustomField) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.fieldType = fieldType;
		this.isCustomField = isCustomField;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public String getFieldType() {
		return fieldType;
	}

	public boolean isCustomField() {
		return isCustomField;
	}

	@Override
	public String toString() {
		return "TicketFieldValue [fieldName=" + fieldName + ", fieldValue=" + fieldValue + ", fieldType=" + fieldType + ", isCustomField=" + isCustomField + "]";
	}
}
