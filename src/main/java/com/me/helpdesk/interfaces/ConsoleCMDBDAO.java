package com.me.helpdesk.interfaces;

public interface ConsoleCMDBDAO {

	/**
	 * Adds or updates the link between two CIs, along with its id and type.
	 */
	public void addOrUpdateRelationship(String sourceCI, String destinationCI, String relationshipId, String relationshipType, boolean isUpdate);

	public void deleteRelationship(String sourceCI, String destinationCI);
	
}
