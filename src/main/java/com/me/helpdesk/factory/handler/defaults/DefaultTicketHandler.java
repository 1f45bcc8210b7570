/*
 * Carries out ticket operations by delegating to the factory's request handler. Each method logs
 * the ticket with sensitive data masked, has the factory's request object generator build a
 * HelpDeskRequest from it, and returns that handler's response unchanged. All five methods follow
 * the identical path, so which operation is performed depends only on the request the generator
 * builds from the ticket.
 */
package com.me.helpdesk.factory.handler.defaults;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.handler.interfaces.TicketHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.util.FormatUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultTicketHandler extends AbstractHelpDeskHandler implements TicketHandler {

	private static Logger logger = Logger.getLogger("CMDB");
	public DefaultTicketHandler(HandlerConf thc, HelpDeskFactory hdFactory) {
		super(thc, hdFactory);
	}

	@Override
	public HelpDeskResponse addTicket(Ticket ticket) {
		logger.log(Level.FINE,"add Ticket {0}",FormatUtil.hideSensitiveDataForLog(ticket.toString()));
		return hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ticket));
	}

	@Override
	public HelpDeskResponse closeTicket(Ticket ticket) {
		logger.log(Level.FINE,"close Ticket {0}",FormatUtil.hideSensitiveDataForLog(ticket.toString()));
		return hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ticket));
	}

	@Override
	public HelpDeskResponse deleteTicket(Ticket ticket) {
		logger.log(Level.FINE,"delete Ticket {0}",FormatUtil.hideSensitiveDataForLog(ticket.toString()));
		return hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ticket));
	}

	@Override
	public HelpDeskResponse updateTicket(Ticket ticket) {
		logger.log(Level.FINE,"update Ticket {0}",FormatUtil.hideSensitiveDataForLog(ticket.toString()));
		return hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ticket));
	}

	@Override
	public HelpDeskResponse handleTicket(Ticket ticket) {
		// Ticket details are fetched over the same request path as the changing operations; the
		// response adapter carries the returned details back to the caller.
		logger.log(Level.FINE,"handleTicket - get Ticket Details {0}",FormatUtil.hideSensitiveDataForLog(ticket.toString()));
		return hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ticket));
	}

}
