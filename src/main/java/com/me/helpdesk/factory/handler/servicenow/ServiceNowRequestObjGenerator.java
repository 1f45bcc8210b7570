/*
 * Builds ServiceNow request objects. Each getHDRequest overload wraps one help-desk domain object
 * (a ticket, ticket notes, a CI, a CI type, a CI relationship, CI-type attributes or an admin
 * operation) in its matching ServiceNow adapter, together with a user name and password. The
 * credentials come from the mediator's connection settings, which are reached through the factory.
 * They are read again on every call, so this generator keeps no credential state of its own. Which
 * adapter is built is fixed at compile time by the static type of the argument the caller passes.
 */
package com.me.helpdesk.factory.handler.servicenow;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.RequestObjGenerator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.request.servicenow.ServiceNowAdminOperationsReqAdapter;
import com.me.helpdesk.request.servicenow.ServiceNowCIAdapter;
import com.me.helpdesk.request.servicenow.ServiceNowCIRelationShipReqAdapter;
import com.me.helpdesk.request.servicenow.ServiceNowCITypeAdapter;
import com.me.helpdesk.request.servicenow.ServiceNowCITypeAttributeAdapter;
import com.me.helpdesk.request.servicenow.ServiceNowIncidentAdapter;
import com.me.helpdesk.request.servicenow.ServiceNowIncidentNotesReqAdapter;

/**
 * The constructor only hands the configuration and factory to the base class. The hdFactory used
 * by the credential lookups below is not declared here and comes from that base class.
 */
public class ServiceNowRequestObjGenerator extends AbstractHelpDeskHandler implements RequestObjGenerator,HelpDeskConstants {
	
	public ServiceNowRequestObjGenerator(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}
	@Override
	public HelpDeskRequest getHDRequest(Ticket ticket) {
		
		// The incident adapter receives the ticket plus both credentials. The other overloads
		// follow the same pattern, some inlining the lookups.
		String userName = this.getServiceNowUser();
		String password = this.getServiceNowPassword();
		return new ServiceNowIncidentAdapter(ticket, userName, password);
	}

	@Override
	public HelpDeskRequest getHDRequest(TicketNotes ticketNotes) {
		
		String userName = this.getServiceNowUser();
		String password = this.getServiceNowPassword();
		return new ServiceNowIncidentNotesReqAdapter(ticketNotes, userName, password);
		}

	@Override
	public HelpDeskRequest getHDRequest(ConfigurationItemComposite ciComposite) {
		return new ServiceNowCIAdapter(ciComposite,getServiceNowUser(), getServiceNowPassword());
		}

	@Override
	public HelpDeskRequest getHDRequest(ConfigurationItemType ciType) {
		return new ServiceNowCITypeAdapter(ciType,getServiceNowUser(), getServiceNowPassword());
	}

	@Override
	public HelpDeskRequest getHDRequest(CIRelationShip ciRelationShip) {
		return new ServiceNowCIRelationShipReqAdapter(ciRelationShip, getServiceNowUser(), getServiceNowPassword());
	}
	
	@Override
	public HelpDeskRequest getHDRequest(CITypeAttributeComposite attrComposite) {
		return new ServiceNowCITypeAttributeAdapter(attrComposite, getServiceNowUser(), getServiceNowPassword());
	}
	
	@Override
	public HelpDeskRequest getHDRequest(AdminOperationObject adminOpObject) {
		String userName = this.getServiceNowUser();
		String password = this.getServiceNowPassword();	
		return new ServiceNowAdminOperationsReqAdapter(adminOpObject, userName, password);
	}
	
	/**
	 * Both helpers walk the same chain from factory to mediator to connection settings to property
	 * map and differ only in the key. This means a changed setting is picked up by the next
	 * request built.
	 */
	private String getServiceNowUser(){
		return hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps().get("USER_NAME");
	}
	
	private String getServiceNowPassword(){
		return hdFactory.getMediator().getHelpDeskConnectionSettings().getConnectionProps().get("PASSWORD");
	}
}
