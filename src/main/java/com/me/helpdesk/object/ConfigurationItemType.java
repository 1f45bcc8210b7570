package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * A CI type in a chain of types, linked both to its parent and to its child, with the help desk
 * fields of the type and the attributes (fields) its CIs carry.
 */
public class ConfigurationItemType extends Attributes {

	private String ciType;
	private ConfigurationItemType parentCIType;
	private ConfigurationItemType childCIType;
	private Map<HelpDeskConstants.CITypeField, String> ciTypeFields = new HashMap<HelpDeskConstants.CITypeField, String>();
	private CITypeAttributeComposite ciTypeAttrComposite;
	private HelpDeskConstants.CITypeOperation operation;

	public ConfigurationItemType(String ciType) {
		this.ciType = ciType;
		this.ciTypeAttrComposite = new CITypeAttributeComposite(ciType);
	}

	public String getCiType() {
		return ciType;
	}

	public ConfigurationItemType getParentCIType() {
		return parentCIType;
	}

	/**
	 * Links both ways: the parent's child becomes this type.
	 */
	public void setParentCIType(ConfigurationItemType parentCIType) {
		this.parentCIType = parentCIType;
		if (parentCIType != null) {
			parentCIType.childCIType = this;
		}
	}

	public ConfigurationItemType getChildCIType() {
		return childCIType;
	}

	public Map<HelpDeskConstants.CITypeField, String> getCiTypeFields() {
		return ciTypeFields;
	}

	public CITypeAttributeComposite getCiTypeAttrComposite() {
		return ciTypeAttrComposite;
	}

	public void addCITypeAttribute(CITypeAttribute attribute) {
		ciTypeAttrComposite.addCITypeAttribute(attribute);
	}

	public HelpDeskConstants.CITypeOperation getOperation() {
		return operation;
	}

	public void setOperation(HelpDeskConstants.CITypeOperation operation) {
		this.operation = operation;
	}

	@Override
	public String toString() {
		return "ConfigurationItemType [ciType=" + ciType + ", parentCIType=" + (parentCIType == null ? null : parentCIType.getCiType())
				+ ", ciTypeFields=" + ciTypeFields + ", operation=" + operation + super.toString() + "]";
	}
}
