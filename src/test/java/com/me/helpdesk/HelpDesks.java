package com.me.helpdesk;

import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.parser.HelpDeskConfParser;

/**
 * Loads a conf through HelpDeskConfParser as the calling program does, always afresh: the help
 * desk cached by an earlier test is dropped through its mediator first.
 */
public final class HelpDesks {

	private HelpDesks() {
	}

	/**
	 * Starts the stand-in help desk on a free port of this machine and points the example confs
	 * at it.
	 */
	public static HelpDeskStandIn startStandIn() throws Exception {
		HelpDeskStandIn standIn = new HelpDeskStandIn(0).start();
		System.setProperty("standin.port", String.valueOf(standIn.getPort()));
		return standIn;
	}

	public static HelpDesk load(String confPath) throws Exception {
		System.setProperty("cmdb.xml.path", confPath);
		HelpDesk cached = HelpDeskConfParser.getHelpDesk();
		if (cached != null) {
			cached.getHelpDeskFactory().getMediator().hdSettingsChanged();
		}
		HelpDesk helpDesk = HelpDeskConfParser.getHelpDesk();
		if (helpDesk.getHelpDeskFactory().getRequestHandler() != null) {
			helpDesk.getHelpDeskFactory().getRequestHandler().setHDRunning(true);
		}
		return helpDesk;
	}
}
