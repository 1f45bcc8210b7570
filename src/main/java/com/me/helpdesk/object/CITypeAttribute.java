package com.me.helpdesk.object;

/**
 * One field of a CI type: its name in the help desk, its display name and its field type (one
 * of the HelpDeskConstants field types, such as single-line).
 */
public class CITypeAttribute {

	private String hdFieldName;
	private String attributeName;
	private String fieldType;

	public CITypeAttribute(String hdFieldName, String attributeName, String fieldType) {
		this.hdFieldName = hdFieldName;
		this.attributeName = attributeName;
		this.fieldType = fieldType;
	}

	public String getHdFieldName() {
		return hdFieldName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getFieldType() {
		return fieldType;
	}

	@Override
	public String toString() {
		return "CITypeAttribute [hdFieldName=" + hdFieldName + ", attributeName=" + attributeName + ", fieldType=" + fieldType + "]";
	}
}
