package com.me.helpdesk.interfaces;

public interface ConsoleCMDBDAO {

	/**
	 * Adds or updates the link between two resources, along with its assigned flag.
	 */
	public void addOrUpdateRelationship(String firstResourceId, String resourceChecksum1, String secondResourceId, String serialNo2, boolean isAssigned);

	public void deleteRelationship(String firstResourceId, String secondResourceId);
	
}
