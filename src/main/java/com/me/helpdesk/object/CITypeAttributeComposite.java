/*
 * Holds the ordered field list of one CI type; ConfigurationItemType creates one per type and
 * appends through its own addCITypeAttribute.
 */
package com.me.helpdesk.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of one CI type, kept in the order they were added.
 */
public class CITypeAttributeComposite {

	private String ciType;
	private List<CITypeAttribute> ciTypeAttributes = new ArrayList<CITypeAttribute>();

	public CITypeAttributeComposite(String ciType) {
		this.ciType = ciType;
	}

	public String getCiType() {
		return ciType;
	}

	public void addCITypeAttribute(CITypeAttribute attribute) {
		ciTypeAttributes.add(attribute);
	}

	/**
	 * Returns the held list itself, so a caller's changes show here; duplicates and nulls are kept
	 * as added.
	 */
	public List<CITypeAttribute> getCITypeAttributes() {
		return ciTypeAttributes;
	}

	@Override
	public String toString() {
		return "CITypeAttributeComposite [ciType=" + ciType + ", ciTypeAttributes=" + ciTypeAttributes + "]";
	}
}
