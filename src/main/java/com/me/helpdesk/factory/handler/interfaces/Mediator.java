/*
 * Declares what a help desk handler can ask a mediator for: the CI type of a composite and the
 * parent of a type, the relationships of one CI or those to delete for a composite, and the
 * connection, CI and ticket settings. It also declares hdDown and hdUp, a settings-changed notice
 * with a matching query, an additional String map with a setter and a getter, and two yes-or-no
 * checks, isAllowed and isProxyRequired, the latter taking any number of keys.
 */
package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.object.CISettings;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.TicketSettings;
import com.me.helpdesk.object.relationship.CIRelationShip;

import java.util.List;
import java.util.Map;

public interface Mediator extends HelpDeskHandler{

	public ConfigurationItemType getConfigurationItemType(ConfigurationItemComposite ciComposite);
	public ConfigurationItemType getParentConfigurationItemType(ConfigurationItemType ciType);
	public List<CIRelationShip> getRelationShips(ConfigurationItem ci);
	public List<CIRelationShip> getDeleteRelationShips(ConfigurationItemComposite ciComposite);
	
	public HelpDeskConnectionSettings getHelpDeskConnectionSettings();
	
	public boolean isAllowed(ConfigurationItemComposite ci);
	
	public CISettings getCISettings();
	public TicketSettings getTicketSettings();

	public void hdDown();
	public void hdUp();
	
	public void hdSettingsChanged();
	
	public boolean isHDSettingsChanged();
	
	public void setAdditionalMap(Map<String, String> additionalMap);
	public Map<String, String> getAdditionalMap();
	public boolean isProxyRequired(String... keys);
}
