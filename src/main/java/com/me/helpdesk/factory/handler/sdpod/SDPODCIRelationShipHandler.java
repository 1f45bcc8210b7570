/*
 * Turns CI relationship objects into help desk requests through the factory's request generator
 * and, for deletes, keeps the local CMDB links in step. deleteCIRelationShip sends the request
 * first, then gathers each destination CIID from the relationship's related-CI maps and, depending
 * on the status in the first response record, removes each source-to-destination link through the
 * factory's console CMDB DAO. getCIRelationShipRequests builds the request without sending it.
 */
package com.me.helpdesk.factory.handler.sdpod;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.CIRelationShipHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPODCIRelationShipHandler extends AbstractHelpDeskHandler implements CIRelationShipHandler {
	private static final Logger LOGGER = Logger.getLogger("CMDB");
	public SDPODCIRelationShipHandler(HandlerConf ciHConf, HelpDeskFactory hdFactory) {
		super(ciHConf, hdFactory);
	}
	
	@Override
	public HelpDeskResponse addCIRelationShip(CIRelationShip ciRelationShip) {
		return null;
	}
	
	@Override
	public Map<String, HelpDeskRequest> getCIRelationShipRequests(CIRelationShip ciRelationShip) {
		// Stays empty when building the request throws, since the exception is only printed;
		// otherwise it holds one entry under the relationship's JSON_NAME attribute.
		Map<String, HelpDeskRequest> requestMap = new HashMap<>();
		try {
			HelpDeskRequest ciRelationshipRequest = hdFactory.getReqObjGenerator().getHDRequest(ciRelationShip);
			requestMap.put((String) ciRelationShip.getAttribute("JSON_NAME"), ciRelationshipRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestMap;
	}
	
	@Override
	public HelpDeskResponse deleteCIRelationShip(CIRelationShip ciRelationShip) {
		LOGGER.log(Level.FINE, "delete CI relationship {0}",ciRelationShip);
		// The request goes out before the destinations are collected, so the remote delete happens
		// even when no related CIs are listed.
		HelpDeskResponse helpDeskResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciRelationShip));
		String sourceCI = ciRelationShip.getCiID();
		List<String> destinationCIs = new ArrayList<String>();
		if(ciRelationShip.getRelatedCIsMap() != null && !ciRelationShip.getRelatedCIsMap().isEmpty()) {
			// Walks every related CI; destinationCIs gets the CIID of each entry visited.
			for(RelatedCIs relCIs : ciRelationShip.getRelatedCIsMap().values()) {
				if(relCIs.getRelatedCIs() != null && !relCIs.getRelatedCIs().isEmpty()) {
					for( Map.Entry<String,Map<String,String>> entry : relCIs.getRelatedCIs().entrySet()) 
					{
						destinationCIs.add(entry.getValue().get("CIID"));
					}
				}
			}
		}
		// Read from the first record only; a response with no records, or a status_code that does
		// not parse as an integer, throws here before any local link is removed.
		int statusCode =  Integer.parseInt(helpDeskResponse.getRecords().get(0).getAttribute("status_code").toString());
		// remove the local relationship references on success (2000) or on status 4001
		boolean deleteRelationshipReferenceInDB =(2000 == statusCode || statusCode == 4001);
		// Any other status leaves the local relationships in place.
		if(deleteRelationshipReferenceInDB) {
			// One DAO delete per collected CIID, so a CIID listed under two related-CI maps is
			// deleted twice.
			for(String destinationCI : destinationCIs) {
				hdFactory.getConsoleCMDBDAO().deleteRelationship(sourceCI,destinationCI);
			}
		}
		return helpDeskResponse;
	}
}
