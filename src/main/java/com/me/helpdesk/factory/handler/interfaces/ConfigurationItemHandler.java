/*
 * Contract for sending a composite of CIs to the help desk, one method per operation or
 * handleCIComposite, and for asking whether one CI is present. No method declares
 * HelpDeskException, so implementations report failure through the returned response rather than a
 * checked exception.
 */
package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;

import java.util.Map;

public interface ConfigurationItemHandler extends HelpDeskHandler {

	public HelpDeskResponse addCIComposite(ConfigurationItemComposite ciComposite);

	public HelpDeskResponse updateCIComposite(ConfigurationItemComposite ciComposite);

	public HelpDeskResponse deleteCIComposite(ConfigurationItemComposite ciComposite);

	public HelpDeskResponse handleCIComposite(ConfigurationItemComposite ciComposite);

	public HelpDeskConstants.CMDBBoolean isCIPresent(ConfigurationItem ci);

	/**
	 * Builds the requests for the composite without sending them.
	 */
	public Map<Long, HelpDeskRequest> getHelpDeskRequest(ConfigurationItemComposite ciComposite);
}
