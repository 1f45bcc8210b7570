/*
 * Declares a factory that hands out every collaborator a help-desk integration needs: the
 * per-entity handlers, the request handler, the request-object generator, the mediator and the
 * console CMDB DAO. Handlers reach shared state through it. ServiceNowRequestObjGenerator, for
 * example, reads its credentials via getMediator.
 */
package com.me.helpdesk.factory.interfaces;

import com.me.helpdesk.factory.handler.interfaces.AdminOperationsHandler;
import com.me.helpdesk.factory.handler.interfaces.CIRelationShipHandler;
import com.me.helpdesk.factory.handler.interfaces.ConfigurationItemHandler;
import com.me.helpdesk.factory.handler.interfaces.ConfigurationItemTypeAttributeHandler;
import com.me.helpdesk.factory.handler.interfaces.ConfigurationItemTypeHandler;
import com.me.helpdesk.factory.handler.interfaces.Mediator;
import com.me.helpdesk.factory.handler.interfaces.RequestHandler;
import com.me.helpdesk.factory.handler.interfaces.RequestObjGenerator;
import com.me.helpdesk.factory.handler.interfaces.TicketHandler;
import com.me.helpdesk.factory.handler.interfaces.TicketNotesHandler;
import com.me.helpdesk.interfaces.ConsoleCMDBDAO;

public interface HelpDeskFactory {
	public ConfigurationItemHandler getCIHandler();
	public TicketHandler getTicketHandler();
	public RequestHandler getRequestHandler();
	public ConfigurationItemTypeHandler getCITypeHandler();
	public RequestObjGenerator getReqObjGenerator();
	public CIRelationShipHandler getCIRelationShiphandler();
	public ConfigurationItemTypeAttributeHandler getCITypeAttrHandler();
	/**
	 * The mediator is the route to the help-desk connection settings, whose property map supplies
	 * credentials such as USER_NAME and PASSWORD.
	 */
	public Mediator getMediator();
	public AdminOperationsHandler getAdminOperationsHandler();
	public TicketNotesHandler getTicketNotesHandler();
	public ConsoleCMDBDAO getConsoleCMDBDAO();
}
