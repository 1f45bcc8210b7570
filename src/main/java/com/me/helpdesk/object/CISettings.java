/*
 * Mutable settings holder for configuration-item sync: boolean switches, two lists of monitor-type
 * strings, two maps from a string key to a list of strings, and a single id. The defaults are:
 * deletion off, attribute sync on, links shown, sync off and the list-view flag off. Getters hand
 * out the stored collections and setters store the given reference, so the caller and this object
 * share the same lists and maps.
 */
package com.me.helpdesk.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CISettings {

	@Override
	public String toString() {
		// Puts each field on its own line and prints whole lists and maps, so the output grows
		// with the mappings. A null id prints as "null".
		StringBuilder builder = new StringBuilder();
		builder.append("CISettings [ciToBeDeleted=").append(ciToBeDeleted).append(",\n ciAttributesToBeSynced=").append(ciAttributesToBeSynced)
				.append(",\n ciLinksToBeShown=").append(ciLinksToBeShown).append(",\n excludeFirstLevelMonitorTypes=").append(excludeFirstLevelMonitorTypes)
				.append(",\n includeSecondLevelMonitorTypes=").append(includeSecondLevelMonitorTypes).append(",\nciRlMapalongWithListView=").append(ciRlMapalongWithListView)
				.append(",\n cISyncEnabled=").append(cISyncEnabled).append(",\n monitorGroupToCustomerMapping=").append(monitorGroupToCustomerMapping)
				.append(",\n probeToCustomerMapping=").append(probeToCustomerMapping).append(",\n allMonitorsCustomerId=").append(allMonitorsCustomerId).append("]");
		return builder.toString();
	}

	private boolean ciToBeDeleted = false;
	private boolean ciAttributesToBeSynced = true;
	private boolean ciLinksToBeShown = true;
	/**
	 * Lists and maps start empty rather than null, so getters return non-null values until a
	 * setter stores null.
	 */
	private List<String> excludeFirstLevelMonitorTypes = new ArrayList<String>();
	private List<String> includeSecondLevelMonitorTypes = new ArrayList<String>();
	private boolean cISyncEnabled = false;
	private boolean ciRlMapalongWithListView = false;
	private Map<String, List<String>> monitorGroupToCustomerMapping = new HashMap<String, List<String>>();
	private Map<String, List<String>> probeToCustomerMapping = new HashMap<String, List<String>>();
	
	private String allMonitorsCustomerId;
	
	
	public boolean isCiRlMapalongWithListView() {
		return ciRlMapalongWithListView;
	}

	public void setCiRlMapalongWithListView(boolean ciRlMapalongWithListView) {
		this.ciRlMapalongWithListView = ciRlMapalongWithListView;
	}

	public boolean isCiToBeDeleted() {
		return ciToBeDeleted;
	}

	public void setCiToBeDeleted(boolean ciToBeDeleted) {
		this.ciToBeDeleted = ciToBeDeleted;
	}

	public boolean isCiAttributesToBeSynced() {
		return ciAttributesToBeSynced;
	}

	public void setCiAttributesToBeSynced(boolean ciAttributesToBeSynced) {
		this.ciAttributesToBeSynced = ciAttributesToBeSynced;
	}

	public boolean isCiLinksToBeShown() {
		return ciLinksToBeShown;
	}

	public void setCiLinksToBeShown(boolean ciLinksToBeShown) {
		this.ciLinksToBeShown = ciLinksToBeShown;
	}

	/**
	 * Returns the stored list itself, so edits the caller makes change these settings.
	 */
	public List<String> getExcludeFirstLevelMonitorTypes() {
		return excludeFirstLevelMonitorTypes;
	}

	/**
	 * Stores the caller's list without copying it, so later changes to that list are seen here.
	 */
	public void setExcludeFirstLevelMonitorTypes(List<String> excludeFirstLevelMonitorTypes) {
		this.excludeFirstLevelMonitorTypes = excludeFirstLevelMonitorTypes;
	}

	public List<String> getIncludeSecondLevelMonitorTypes() {
		return includeSecondLevelMonitorTypes;
	}

	public void setIncludeSecondLevelMonitorTypes(List<String> includeSecondLevelMonitorTypes) {
		this.includeSecondLevelMonitorTypes = includeSecondLevelMonitorTypes;
	}

	public boolean iscISyncEnabled() {
		return cISyncEnabled;
	}

	public void setcISyncEnabled(boolean cISyncEnabled) {
		this.cISyncEnabled = cISyncEnabled;
	}

	/**
	 * Returns the live map; adding or removing entries through it updates these settings.
	 */
	public Map<String, List<String>> getMonitorGroupToCustomerMapping() {
		return monitorGroupToCustomerMapping;
	}

	/**
	 * Replaces the whole map reference; entries in the previous map are not merged in.
	 */
	public void setMonitorGroupToCustomerMapping(Map<String, List<String>> monitorGroupToCustomerMapping) {
		this.monitorGroupToCustomerMapping = monitorGroupToCustomerMapping;
	}

	public Map<String, List<String>> getProbeToCustomerMapping() {
		return probeToCustomerMapping;
	}

	public void setProbeToCustomerMapping(Map<String, List<String>> probeToCustomerMapping) {
		this.probeToCustomerMapping = probeToCustomerMapping;
	}

	public String getAllMonitorsCustomerId() {
		return allMonitorsCustomerId;
	}

	public void setAllMonitorsCustomerId(String allMonitorsCustomerId) {
		this.allMonitorsCustomerId = allMonitorsCustomerId;
	}

	
}
