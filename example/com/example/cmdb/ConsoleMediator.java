package com.example.cmdb;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.conf.SDPODConnectionSettings;
import com.me.helpdesk.conf.ServiceNowConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.interfaces.Mediator;
import com.me.helpdesk.object.CISettings;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.TicketSettings;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The calling program's mediator. Its connection settings come from its conf preferences:
 * CONNECTION_SETTINGS (sdpod, http or servicenow) picks the settings class, and the others
 * (INSTANCE, PROTOCOL, HOST_NAME, PORT_NO, REST_API_KEY, IS_OAUTH, ACCESS_TOKEN, USER_NAME, PASSWORD) fill
 * it. A value may name a system property as ${name:default}, so a conf can point at this
 * machine through a setting. The flags isSdpIntegV3CMDB and isSdpIntegVer147AndAbove go into
 * the additional map. CI types and
 * relationships are those the program registered; the state is shared by the instances the
 * library builds.
 */
public class ConsoleMediator implements Mediator {

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^:}]+):?([^}]*)\\}");
	private static final Map<String, String> ADDITIONAL_MAP = new ConcurrentHashMap<String, String>();
	private static final Map<String, ConfigurationItemType> CI_TYPES = new ConcurrentHashMap<String, ConfigurationItemType>();
	private static final Map<String, List<CIRelationShip>> RELATIONSHIPS = new ConcurrentHashMap<String, List<CIRelationShip>>();
	private static final CISettings CI_SETTINGS = new CISettings();
	private static volatile boolean hdUp = true;

	private HandlerConf conf;
	private boolean settingsChanged = false;

	public ConsoleMediator(HandlerConf conf) {
		this.conf = conf;
		for (String name : new String[] { "isSdpIntegV3CMDB", "isSdpIntegVer147AndAbove" }) {
			if (preference(name) != null) {
				ADDITIONAL_MAP.put(name, preference(name));
			} else {
				ADDITIONAL_MAP.remove(name);
			}
		}
	}

	String preference(String name) {
		String value = conf.getPreferenceValue(name);
		if (value == null) {
			return null;
		}
		Matcher matcher = PROPERTY.matcher(value);
		StringBuffer resolved = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(resolved, Matcher.quoteReplacement(System.getProperty(matcher.group(1), matcher.group(2))));
		}
		return matcher.appendTail(resolved).toString();
	}

	@Override
	public HelpDeskConnectionSettings getHelpDeskConnectionSettings() {
		String kind = preference("CONNECTION_SETTINGS");
		if ("sdpod".equalsIgnoreCase(kind)) {
			boolean isOAuth = Boolean.parseBoolean(preference(HelpDeskConstants.IS_OAUTH));
			return new SDPODConnectionSettings(preference(HelpDeskConstants.INSTANCE),
					preference(isOAuth ? HelpDeskConstants.ACCESS_TOKEN : HelpDeskConstants.REST_API_KEY), isOAuth);
		}
		if ("servicenow".equalsIgnoreCase(kind)) {
			return Boolean.parseBoolean(preference(HelpDeskConstants.IS_OAUTH))
					? new ServiceNowConnectionSettings(preference(HelpDeskConstants.PROTOCOL), preference(HelpDeskConstants.INSTANCE), preference(HelpDeskConstants.ACCESS_TOKEN))
					: new ServiceNowConnectionSettings(preference(HelpDeskConstants.PROTOCOL), preference(HelpDeskConstants.INSTANCE),
							preference(HelpDeskConstants.USER_NAME), preference(HelpDeskConstants.PASSWORD));
		}
		return new HttpHelpDeskConnectionSettings(preference(HelpDeskConstants.PROTOCOL), preference(HelpDeskConstants.HOST_NAME),
				preference(HelpDeskConstants.PORT_NO), preference(HelpDeskConstants.REST_API_KEY));
	}

	/**
	 * Registers a CI type (with its parent chain) under its name, for getConfigurationItemType.
	 */
	public static void addConfigurationItemType(ConfigurationItemType ciType) {
		CI_TYPES.put(ciType.getCiType(), ciType);
	}

	/**
	 * Registers a relationship of the CI with this resource id, for getRelationShips and, when its
	 * operation is delete, getDeleteRelationShips.
	 */
	public static void addRelationShip(String resourceId, CIRelationShip ciRelationShip) {
		RELATIONSHIPS.computeIfAbsent(resourceId, id -> new ArrayList<CIRelationShip>()).add(ciRelationShip);
	}

	@Override
	public ConfigurationItemType getConfigurationItemType(ConfigurationItemComposite ciComposite) {
		ConfigurationItemType ciType = CI_TYPES.get(ciComposite.getCiType());
		return ciType != null ? ciType : new ConfigurationItemType(ciComposite.getCiType());
	}

	@Override
	public ConfigurationItemType getParentConfigurationItemType(ConfigurationItemType ciType) {
		return ciType.getParentCIType();
	}

	/**
	 * The relationships registered for the CI's resource id, with the CI as the parent in the
	 * form the help desk addresses CIs by: its sys_id (CIID) with ServiceNow, its resource id in
	 * SDPV3's V3 CMDB mode, else the name it was sent under.
	 */
	@Override
	public List<CIRelationShip> getRelationShips(ConfigurationItem ci) {
		List<CIRelationShip> ciRelationShips = new ArrayList<CIRelationShip>();
		String resourceId = String.valueOf(ci.getAttribute("RESOURCEID"));
		String parent = "servicenow".equalsIgnoreCase(preference("CONNECTION_SETTINGS")) ? (String) ci.getAttribute("CIID")
				: "true".equalsIgnoreCase(ADDITIONAL_MAP.get("isSdpIntegV3CMDB")) ? resourceId : ci.getCiName();
		for (CIRelationShip registered : RELATIONSHIPS.getOrDefault(resourceId, new ArrayList<CIRelationShip>())) {
			CIRelationShip ciRelationShip = new CIRelationShip(parent, registered.getRelationShiptype(), registered.getOperation());
			ciRelationShip.setCiID(parent);
			ciRelationShip.setAttributes(registered.getAttributes());
			for (Map.Entry<String, RelatedCIs> relatedCIs : registered.getRelatedCIsMap().entrySet()) {
				ciRelationShip.setRelatedCIs(relatedCIs.getKey(), relatedCIs.getValue());
			}
			ciRelationShips.add(ciRelationShip);
		}
		return ciRelationShips;
	}

	@Override
	public List<CIRelationShip> getDeleteRelationShips(ConfigurationItemComposite ciComposite) {
		List<CIRelationShip> toDelete = new ArrayList<CIRelationShip>();
		for (ConfigurationItem ci : ciComposite.getCis()) {
			for (CIRelationShip ciRelationShip : getRelationShips(ci)) {
				if (ciRelationShip.getOperation() == HelpDeskConstants.Operation.delete) {
					toDelete.add(ciRelationShip);
				}
			}
		}
		return toDelete;
	}

	@Override
	public boolean isAllowed(ConfigurationItemComposite ci) {
		return true;
	}

	@Override
	public CISettings getCISettings() {
		return CI_SETTINGS;
	}

	@Override
	public TicketSettings getTicketSettings() {
		return new TicketSettings();
	}

	@Override
	public void hdDown() {
		hdUp = false;
	}

	@Override
	public void hdUp() {
		hdUp = true;
	}

	public static boolean isHDUp() {
		return hdUp;
	}

	@Override
	public void hdSettingsChanged() {
		settingsChanged = true;
	}

	@Override
	public boolean isHDSettingsChanged() {
		return settingsChanged;
	}

	@Override
	public void setAdditionalMap(Map<String, String> additionalMap) {
		ADDITIONAL_MAP.putAll(additionalMap);
	}

	@Override
	public Map<String, String> getAdditionalMap() {
		return ADDITIONAL_MAP;
	}

	@Override
	public boolean isProxyRequired(String... keys) {
		return System.getProperty("http.proxyHost") != null;
	}
}
