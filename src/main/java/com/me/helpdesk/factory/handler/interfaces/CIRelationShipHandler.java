/*
 * Declares the CI relationship operations of a help desk handler: add or delete one relationship,
 * each giving a HelpDeskResponse, or build its requests as a String-keyed map.
 */
package com.me.helpdesk.factory.handler.interfaces;

import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;

import java.util.Map;

public interface CIRelationShipHandler extends HelpDeskHandler{

	public HelpDeskResponse addCIRelationShip(CIRelationShip ciRelationShip);
	public HelpDeskResponse deleteCIRelationShip(CIRelationShip ciRelationShip);
	
	public Map<String, HelpDeskRequest> getCIRelationShipRequests(CIRelationShip ciRelationShip);
	
}
