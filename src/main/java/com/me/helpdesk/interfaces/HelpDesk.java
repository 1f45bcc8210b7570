package com.me.helpdesk.interfaces;

import com.me.helpdesk.factory.interfaces.HelpDeskFactory;

/**
 * One help desk integration, built from the conf XML by HelpDeskConfParser.
 */
public interface HelpDesk {

	public HelpDeskFactory getHelpDeskFactory();
}
