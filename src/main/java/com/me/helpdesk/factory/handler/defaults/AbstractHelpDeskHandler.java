package com.me.helpdesk.factory.handler.defaults;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.handler.interfaces.HelpDeskHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;

/**
 * Base of the handlers: keeps the handler's conf and the factory that built it.
 */
public abstract class AbstractHelpDeskHandler implements HelpDeskHandler {

	protected HandlerConf conf;
	protected HelpDeskFactory hdFactory;

	public AbstractHelpDeskHandler(HandlerConf conf, HelpDeskFactory hdFactory) {
		this.conf = conf;
		this.hdFactory = hdFactory;
	}
}
