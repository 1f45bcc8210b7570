/*
 * Holds one relationship from the CI named by toCI, of a given relationship type, together with
 * the operation to apply and the related CIs grouped by CI type. Callers build it through the
 * three-argument constructor, fill relatedCIsMap with setRelatedCIs, and may later attach ciID and
 * resourceID. toString reads the same map, so it only shows what has been added.
 */
package com.me.helpdesk.object.relationship;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.Attributes;

import java.util.HashMap;
import java.util.Map;

public class CIRelationShip extends Attributes {

	HelpDeskConstants.Operation operation;
	String toCI;
	String relationShiptype;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// Prints one line per related CI across every CI type, each starting with a newline; with
		// no related CIs the result is an empty string.
		for (Map.Entry<String, RelatedCIs> entry : this.relatedCIsMap.entrySet()) {
			for (Map.Entry<String, Map<String, String>> relatedCI : entry.getValue().getRelatedCIs().entrySet()) {
				builder.append("\n RELATION SHIP :").append(this.toCI).append(" ").append(this.relationShiptype).append(" ").append(relatedCI.getKey()).append(" with attributes ").append(relatedCI.getValue());
			}
		}
		return builder.toString();
	}

	/**
	 * Kept private so that instances are created only through the constructor that sets toCI, type
	 * and operation.
	 */
	private CIRelationShip() {
	}

	/**
	 *
	 * @param toCI
	 * @param relationShipType
	 * @param operation
	 */
	public CIRelationShip( String toCI,String relationShipType, HelpDeskConstants.Operation operation) {
		this.toCI = toCI;
		this.relationShiptype = relationShipType;
		this.operation = operation;
	}

	/**
	 * @return the operation
	 */
	public HelpDeskConstants.Operation getOperation() {
		return operation;
	}

	/**
	 * @return the toCI
	 */
	public String getToCI() {
		return toCI;
	}
	/**
	 * Both stay null until their setters are called; the constructor does not set them.
	 */
	String ciID = null;
    Long resourceID = null;

	/**
	 * @return the relationShiptype
	 */
	public String getRelationShiptype() {
		return relationShiptype;
	}
	
	/**
	 * @param relationShiptype the relationShiptype to set
	 */
	public void setRelationShiptype(String relationShiptype) {
		this.relationShiptype = relationShiptype;
	}

	/**
	 * key is the CI type
	 */
	Map<String, RelatedCIs> relatedCIsMap = new HashMap<String, RelatedCIs>();

	/**
	 * A second call with the same CI type replaces the earlier RelatedCIs rather than merging
	 * them.
	 */
	public void setRelatedCIs(String ciType, RelatedCIs relatedCIs) {
		this.relatedCIsMap.put(ciType, relatedCIs);
	}

	/**
	 * Returns null for a CI type that was never set.
	 */
	public RelatedCIs getRelatedCIs(String ciType) {
		return this.relatedCIsMap.get(ciType);
	}

	/**
	 * @return the relatedCIsMap
	 */
	public Map<String, RelatedCIs> getRelatedCIsMap() {
		return relatedCIsMap;
	}

	/**
	 * @return the ciID
	 */
	public String getCiID() {
		return ciID;
	}

	/**
	 * @param ciID the ciID to set
	 */
	public void setCiID(String ciID) {
		this.ciID = ciID;
	}

	/**
	 * @return the resourceID
	 */
	public Long getResourceID() {
		return resourceID;
	}

	/**
	 * @param resourceID the resourceID to set
	 */
	public void setResourceID(Long resourceID) {
		this.resourceID = resourceID;
	}

	public void setOperation(HelpDeskConstants.Operation operation){
		this.operation = operation;
	}

}
