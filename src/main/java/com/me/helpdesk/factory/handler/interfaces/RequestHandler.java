package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;

/**
 * Sends requests to the help desk and keeps track of whether it is reachable.
 */
public interface RequestHandler extends HelpDeskHandler {

	public HelpDeskResponse sendRequest(HelpDeskRequest request);

	public HelpDeskResponse sendMultiPartRequest(HelpDeskRequest request);

	public void setHDRunning(boolean isHDRunning);
}
