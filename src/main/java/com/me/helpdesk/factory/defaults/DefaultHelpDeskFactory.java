/*
 * Builds each help-desk handler once from a HelpDeskFactoryConf and hands them out through
 * getters, so callers of one factory share the same handler instances. The constructor looks up
 * each handler's configuration by its key in HelpDeskConstants.Handler and has
 * HelpDeskUtil.getHandler create it. Nine handlers are given this factory so they can reach their
 * peers, while the mediator and the CMDB DAO are built without it. Each getter returns the
 * reference stored during construction.
 */
package com.me.helpdesk.factory.defaults;

import com.me.helpdesk.conf.HelpDeskFactoryConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskHandlerException;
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
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.interfaces.ConsoleCMDBDAO;
import com.me.helpdesk.util.HelpDeskUtil;

public class DefaultHelpDeskFactory implements HelpDeskFactory
{
	ConfigurationItemHandler ciHandler;
	
	TicketHandler ticketHandler;
	
	RequestHandler requestHandler;
	
	HelpDeskFactoryConf hdFactoryConf = null;
	
	ConfigurationItemTypeHandler ciTypeHandler = null;
	
	CIRelationShipHandler relationShipHandler = null;
	
	RequestObjGenerator reqObjGenerator = null;
	
	ConfigurationItemTypeAttributeHandler ciTypeAttrHandler = null;
	
	Mediator mediator = null;
	
	AdminOperationsHandler adminOperationsHandler = null;
	
	TicketNotesHandler ticketNotesHandler = null;
	
	ConsoleCMDBDAO cmdbDAO = null;

	@Override
    public RequestObjGenerator getReqObjGenerator() 
    {
    	return reqObjGenerator;
    }
	
	/**
	 * Kept private so that no factory can exist without a configuration to build its handlers
	 * from.
	 */
	private DefaultHelpDeskFactory(){}
	
	/**
	 * An exception while creating or casting any handler aborts construction, so no factory is
	 * returned. Handlers are created in the order written, and each receives this factory before
	 * the later fields are set. A handler that calls a getter such as getMediator() from its own
	 * constructor sees null for every handler assigned after it, so reordering these lines changes
	 * what the earlier handlers can reach.
	 */
	public DefaultHelpDeskFactory( HelpDeskFactoryConf hdFactoryConf ) throws HelpDeskHandlerException
	{
		this.hdFactoryConf = hdFactoryConf;
		// Each cast requires the class configured under that key to implement the matching
		// interface; otherwise a ClassCastException ends construction.
		this.ciHandler = (ConfigurationItemHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.CONFIGURATIONITEMHANDLER ), this );
		this.ticketHandler = (TicketHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.TICKETHANDLER ), this );
		this.ticketNotesHandler = (TicketNotesHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.TICKETNOTESHANDLER ), this );
		this.requestHandler = (RequestHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.REQUESTHANDLER ), this );
		this.ciTypeHandler = (ConfigurationItemTypeHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.CONFIGURATIONITEMTYPEHANDLER ), this );
		this.reqObjGenerator = (RequestObjGenerator) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.REQOBJGENERATOR ), this );
		this.relationShipHandler = (CIRelationShipHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.CIRELATIONSHIPHANDLER ), this );
		this.ciTypeAttrHandler = (ConfigurationItemTypeAttributeHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.CITYPEATTRHANDLER ), this );
		this.adminOperationsHandler = (AdminOperationsHandler) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.ADMINOPERATIONSHANDLER ), this );
		// The mediator and the DAO use the overload without the factory argument, so they hold no
		// reference back to this factory.
		this.mediator = (Mediator) HelpDeskUtil.getHandler( hdFactoryConf.getHandlerConf( HelpDeskConstants.Handler.MEDIATOR ) );
		this.cmdbDAO = (ConsoleCMDBDAO) HelpDeskUtil.getHandler(hdFactoryConf.getHandlerConf(HelpDeskConstants.Handler.DAO));
    }
	
	@Override
    public ConfigurationItemHandler getCIHandler() 
    {
	    return ciHandler;
    }

	@Override
    public TicketHandler getTicketHandler() 
    {
	    return ticketHandler;
    }

	@Override
    public RequestHandler getRequestHandler() 
    {
		return requestHandler;
    }

	@Override
    public ConfigurationItemTypeHandler getCITypeHandler() 
    {
	    return ciTypeHandler;
    }

	@Override
    public CIRelationShipHandler getCIRelationShiphandler() 
    {
	    return relationShipHandler;
    }

	@Override
    public ConfigurationItemTypeAttributeHandler getCITypeAttrHandler() 
    {
	    return ciTypeAttrHandler;
    }

	@Override
    public Mediator getMediator() 
    {
	   return mediator;
    }

	@Override
    public AdminOperationsHandler getAdminOperationsHandler() 
    {
	   return adminOperationsHandler;
    }

	@Override
    public TicketNotesHandler getTicketNotesHandler() 
    {
	   return ticketNotesHandler;
    }
	/**
	 * Returns the DAO that the CI relationship handler uses to keep local relationship rows in
	 * step with the help desk.
	 */
	@Override
	public ConsoleCMDBDAO getConsoleCMDBDAO()
	{
		return cmdbDAO;
	}
	
}
