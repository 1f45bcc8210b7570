/*
 * The factory is made in the constructor, so a factory class that cannot be built fails the help
 * desk's construction with HelpDeskException instead of a later look-up.
 */
package com.me.helpdesk.defaults;

import com.me.helpdesk.conf.HelpDeskConf;
import com.me.helpdesk.conf.HelpDeskFactoryConf;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.util.HelpDeskUtil;

/**
 * Builds the factory class that the conf names, once, and hands it out.
 */
public class DefaultHelpDesk implements HelpDesk {

	private HelpDeskFactory helpDeskFactory;

	public DefaultHelpDesk(HelpDeskConf hdConf) throws HelpDeskException {
		HelpDeskFactoryConf factoryConf = hdConf.getHelpDeskFactoryConf();
		// getInstance gets the class name, HelpDeskFactoryConf as argument type and the conf
		// itself; the cast throws ClassCastException when that class is no HelpDeskFactory.
		this.helpDeskFactory = (HelpDeskFactory) HelpDeskUtil.getInstance(factoryConf.getHelpDeskFactoryClass(), HelpDeskFactoryConf.class, factoryConf);
	}

	@Override
	public HelpDeskFactory getHelpDeskFactory() {
		return helpDeskFactory;
	}
}
