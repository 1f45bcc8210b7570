package com.me.helpdesk.conf;

import com.me.helpdesk.constants.HelpDeskConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * The factory class and the handler confs read from the conf XML.
 */
public class HelpDeskFactoryConf {

	private String helpDeskFactoryClass;
	private Map<HelpDeskConstants.Handler, HandlerConf> handlersMap = new HashMap<HelpDeskConstants.Handler, HandlerConf>();

	public String getHelpDeskFactoryClass() {
		return helpDeskFactoryClass;
	}

	public void setHelpDeskFactoryClass(String helpDeskFactoryClass) {
		this.helpDeskFactoryClass = helpDeskFactoryClass;
	}

	public void setHandlersMap(Map<HelpDeskConstants.Handler, HandlerConf> handlersMap) {
		this.handlersMap = handlersMap;
	}

	/**
	 * @return the handler's conf, or null when the conf XML leaves that handler out
	 */
	public HandlerConf getHandlerConf(HelpDeskConstants.Handler handler) {
		return handlersMap.get(handler);
	}
}
