package com.example.cmdb;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.interfaces.ConsoleCMDBDAO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The calling program's store of the relationships the help desk holds: one row per link between
 * two CIs, whichever end is named first, with the relationship's id and type, kept in memory.
 */
public class MemoryCMDBDAO implements ConsoleCMDBDAO {

	private final Map<String, String[]> relationships = new ConcurrentHashMap<String, String[]>();

	public MemoryCMDBDAO(HandlerConf conf) {
	}

	@Override
	public void addOrUpdateRelationship(String sourceCI, String destinationCI, String relationshipId, String relationshipType, boolean isUpdate) {
		relationships.put(key(sourceCI, destinationCI), new String[] { relationshipId, relationshipType });
	}

	@Override
	public void deleteRelationship(String sourceCI, String destinationCI) {
		relationships.remove(key(sourceCI, destinationCI));
	}

	/**
	 * @return the relationship's id and type, or null when no row is kept
	 */
	public String[] getRelationship(String sourceCI, String destinationCI) {
		return relationships.get(key(sourceCI, destinationCI));
	}

	private static String key(String firstCI, String secondCI) {
		return String.valueOf(firstCI).compareTo(String.valueOf(secondCI)) <= 0 ? firstCI + "<->" + secondCI : secondCI + "<->" + firstCI;
	}

	@Override
	public String toString() {
		return "MemoryCMDBDAO " + relationships.keySet();
	}
}
