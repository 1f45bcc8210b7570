/*
 * Contract for creating a CI type in the help desk and reading back a type's details, both in the
 * library's ConfigurationItemType model.
 */
package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.response.HelpDeskResponse;

public interface ConfigurationItemTypeHandler extends HelpDeskHandler {

	public HelpDeskResponse addConfigurationItemType(ConfigurationItemType ciType);

	public ConfigurationItemType getConfigurationItemTypeDetailsFromHD(ConfigurationItemType ciType);
}
