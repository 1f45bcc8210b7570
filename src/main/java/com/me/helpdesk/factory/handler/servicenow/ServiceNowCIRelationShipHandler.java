/*
 * Keeps relationships between a source CI and a destination CI in step between ServiceNow and the
 * local console CMDB store. Adding first reads the relationship through a copy of the request with
 * the read operation. If a record exists, the handler may update its type and then records it
 * locally. If not, it sends the original request to create one and stores the new sys_id. Deleting
 * sends the request and removes the local row only on a confirmed delete. Every remote call goes
 * through the factory's request object generator and request handler.
 */
package com.me.helpdesk.factory.handler.servicenow;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.CIRelationShipHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceNowCIRelationShipHandler extends AbstractHelpDeskHandler implements CIRelationShipHandler {

	private static final Logger LOGGER = Logger.getLogger("CMDB");

	public ServiceNowCIRelationShipHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	@Override
	public HelpDeskResponse addCIRelationShip(CIRelationShip ciRelationShip) {
		String sourceCI = ciRelationShip.getCiID();
		// The destination is the CIID of the first related CI found; it can be null, and it is
		// still passed to the store.
		String destinationCI = getDestinationCI(ciRelationShip);

		// The read comes first so that adding a relationship that already exists reuses that
		// record's sys_id instead of creating a duplicate.
		HelpDeskResponse existingResponse = sendAsOperation(ciRelationShip, HelpDeskConstants.Operation.read, null);
		// This is null when the read returned no records or the first record has no sys_id, and
		// the code then falls through to the create path.
		String existingSysId = firstSysId(existingResponse);

		if (existingSysId != null) {
			String currentTypeSysId = ciRelationShip.getRelationShiptype();
			String existingTypeSysId = firstTypeSysId(existingResponse);
			// Only a Boolean TRUE attribute counts; a String "true" leaves this false.
			boolean createdByApm = Boolean.TRUE.equals(ciRelationShip.getAttribute("CREATED_BY_APM"));

			// The type is updated only for APM-created relationships whose new type is non-empty
			// and differs from the stored one. For example, stored type "x" and current type "y"
			// sends an update that targets the existing sys_id.
			if (createdByApm && currentTypeSysId != null && !currentTypeSysId.isEmpty()
					&& !currentTypeSysId.equals(existingTypeSysId)) {
				HelpDeskResponse updateResponse = sendAsOperation(ciRelationShip, HelpDeskConstants.Operation.update,
						existingSysId);
				// A failed update is only logged: the local store is still written with the new
				// type, and the caller gets the read response.
				if (updateResponse.getStatusCode() != 200) {
					LOGGER.log(Level.WARNING,
							"ServiceNowCIRelationShipHandler.addCIRelationShip() | Failed to update relationship type, status: {0}",
							updateResponse.getStatusCode());
				}
			}

			// The last argument is true on this existing-record path and false on the create path
			// below.
			hdFactory.getConsoleCMDBDAO().addOrUpdateRelationship(sourceCI, destinationCI, existingSysId,
					currentTypeSysId, true);
			return existingResponse;
		}

		HelpDeskResponse addResponse = sendRequest(ciRelationShip);
		int statusCode = addResponse.getStatusCode();

		// Both 200 and 201 count as a successful create.
		if (statusCode == 201 || statusCode == 200) {
			String newSysId = firstSysId(addResponse);
			// A successful create whose response carries no sys_id leaves the local store
			// unchanged.
			if (newSysId != null) {
				hdFactory.getConsoleCMDBDAO().addOrUpdateRelationship(sourceCI, destinationCI, newSysId,
						ciRelationShip.getRelationShiptype(), false);
			}
		} else {
			LOGGER.log(Level.WARNING,
					"ServiceNowCIRelationShipHandler.addCIRelationShip() | Failed to add relationship, status: {0}",
					statusCode);
		}

		return addResponse;
	}

	@Override
	public HelpDeskResponse deleteCIRelationShip(CIRelationShip ciRelationShip) {
		String sourceCI = ciRelationShip.getCiID();
		String destinationCI = getDestinationCI(ciRelationShip);

		HelpDeskResponse response = sendRequest(ciRelationShip);

		// 204 means deleted; 404 means the relationship is already gone, unless the
		// help desk could not be reached.
		int statusCode = response.getStatusCode();
		boolean deleted = statusCode == 204 || (statusCode == 404
				&& !"UNABLE TO CONNECT".equalsIgnoreCase(response.getMessage()));

		if (deleted) {
			hdFactory.getConsoleCMDBDAO().deleteRelationship(sourceCI, destinationCI);
		} else {
			LOGGER.log(Level.WARNING,
					"ServiceNowCIRelationShipHandler.deleteCIRelationShip() | Failed to delete relationship, status: {0}",
					statusCode);
		}

		return response;
	}

	@Override
	public Map<String, HelpDeskRequest> getCIRelationShipRequests(CIRelationShip ciRelationShip) {
		// Relationship requests are sent directly by this handler.
		return new HashMap<>();
	}

	private HelpDeskResponse sendRequest(CIRelationShip ciRelationShip) {
		return hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciRelationShip));
	}

	/**
	 * Walks the related-CI maps in iteration order, skipping null inner maps and empty ones, and
	 * returns the CIID of the first entry; it returns null when there is none.
	 */
	private String getDestinationCI(CIRelationShip ciRelationShip) {
		if (ciRelationShip.getRelatedCIsMap() != null) {
			for (RelatedCIs relatedCIs : ciRelationShip.getRelatedCIsMap().values()) {
				if (relatedCIs.getRelatedCIs() == null) {
					continue;
				}
				for (Map<String, String> attrs : relatedCIs.getRelatedCIs().values()) {
					return attrs.get("CIID");
				}
			}
		}
		return null;
	}

	/**
	 * Only the first record is read, and a missing sys_id gives null rather than the string
	 * "null".
	 */
	private String firstSysId(HelpDeskResponse response) {
		if (response != null && response.getRecords() != null && !response.getRecords().isEmpty()) {
			Object sysId = response.getRecords().get(0).getAttribute("sys_id");
			return sysId != null ? sysId.toString() : null;
		}
		return null;
	}

	/**
	 * The type must be a nested Record holding "value"; any other shape gives null, which then
	 * differs from any non-empty current type and so triggers an update.
	 */
	private String firstTypeSysId(HelpDeskResponse response) {
		if (response != null && response.getRecords() != null && !response.getRecords().isEmpty()) {
			Object type = response.getRecords().get(0).getAttribute("type");
			if (!(type instanceof Record)) {
				return null;
			}
			Object value = ((Record) type).getAttribute("value");
			return value != null ? value.toString() : null;
		}
		return null;
	}

	/**
	 * Builds a copy with the requested operation that keeps the CI id, resource id, type and
	 * related CIs, so the generator builds a read or update request in place of the caller's
	 * operation. The sys_id attribute is set only when targeting an existing record.
	 */
	private HelpDeskResponse sendAsOperation(CIRelationShip ciRelationShip, HelpDeskConstants.Operation operation,
			String recordSysId) {
		CIRelationShip clone = new CIRelationShip(ciRelationShip.getToCI(),
				ciRelationShip.getRelationShiptype(), operation);
		clone.setCiID(ciRelationShip.getCiID());
		clone.setResourceID(ciRelationShip.getResourceID());
		if (recordSysId != null) {
			clone.setAttribute("sys_id", recordSysId);
		}
		if (ciRelationShip.getRelatedCIsMap() != null) {
			for (Map.Entry<String, RelatedCIs> entry : ciRelationShip.getRelatedCIsMap().entrySet()) {
				clone.setRelatedCIs(entry.getKey(), entry.getValue());
			}
		}
		return sendRequest(clone);
	}
}
