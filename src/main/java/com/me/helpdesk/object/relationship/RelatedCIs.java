package com.me.helpdesk.object.relationship;

import java.util.HashMap;
import java.util.Map;

/**
 * The CIs of one type related to a CI, keyed by the related CI's resource id; each value holds
 * the related CI's attributes, such as CIID and CITYPE.
 */
public class RelatedCIs {

	private String ciType;
	private Map<String, Map<String, String>> relatedCIs = new HashMap<String, Map<String, String>>();

	public RelatedCIs(String ciType) {
		this.ciType = ciType;
	}

	public String getCiType() {
		return ciType;
	}

	public Map<String, Map<String, String>> getRelatedCIs() {
		return relatedCIs;
	}

	public void addRelatedCI(String resourceId, Map<String, String> attributes) {
		relatedCIs.put(resourceId, attributes);
	}

	@Override
	public String toString() {
		return "RelatedCIs [ciType=" + ciType + ", relatedCIs=" + relatedCIs + "]";
	}
}
