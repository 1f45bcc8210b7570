/*
 * Pushes the CIs of a composite to a help desk through the factory's request generator and request
 * handler, then syncs their relationships. Adding first asks the mediator whether the composite is
 * allowed. With the V3 flag set, one request is sent. Otherwise each CI is sorted into an update
 * or add group by reading whether it already exists, its CI type is registered, and the update
 * group is sent before the add group. The CIID returned by the help desk is stored on the
 * composite and copied to each CI before relationships are synced. CIs are changed in place: their
 * names, "Name" field, operation and CIID.
 */
package com.me.helpdesk.factory.handler.defaults;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.constants.HelpDeskConstants.CMDBBoolean;
import com.me.helpdesk.constants.HelpDeskConstants.Modules;
import com.me.helpdesk.constants.HelpDeskConstants.Operation;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.handler.interfaces.ConfigurationItemHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the default CMDB implementation for the Helpdesks. It adds, updates and
 * deletes the CIs of a {@link ConfigurationItemComposite} through the help desk
 * request handler and maintains their relationships.
 */
public class DefaultConfigurationItemHandler extends AbstractHelpDeskHandler implements ConfigurationItemHandler {
	private static Logger logger = Logger.getLogger("CMDB");

	/**
	 * The factory passed here supplies the mediator, request generator, request handler and the CI
	 * type and relationship handlers used by every method below.
	 */
	public DefaultConfigurationItemHandler(HandlerConf ciHConf, HelpDeskFactory hdFactory) {
		super(ciHConf, hdFactory);
	}

	/*
	 * Not implemented by the default handler, always returns null.
	 */

	@Override
	public Map<Long, HelpDeskRequest> getHelpDeskRequest(ConfigurationItemComposite ci) {
		return null;
	}

	/**
	 * Adds the CIs of the composite to the helpdesk, or updates the ones that
	 * already exist. On success the CIID returned by the helpdesk is set as an
	 * attribute of the composite and the relationships of the CIs are created.
	 */

	@Override
	public HelpDeskResponse addCIComposite(ConfigurationItemComposite ciComposite) {

		logger.log(Level.FINE, "Add CI {0}", ciComposite);
		// This not-connected response is what is returned when the mediator refuses the composite,
		// or when categorizing yields no group to send.
		HelpDeskResponse hdResponse = new HDNotConnectedAdapter(Modules.CI, Operation.add.toString());
		if (hdFactory.getMediator().isAllowed(ciComposite)) {
			try {
				// The flag is read from the globally parsed help desk's mediator, not from
				// hdFactory. A missing key makes get return null, equalsIgnoreCase(null) is false,
				// and the categorized path below runs instead.
				if ("true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegV3CMDB"))){
					logger.log(Level.INFO, "SDPV3 CMDB: Adding / Updating the CI {0}",ciComposite);
					// No existence check is made in this branch; the whole composite goes in one
					// request and the response decides the outcome.
					hdResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciComposite));
					boolean isRequestSuccess=false;
					String ciId = null;
					//for Sdp v3 , response will have CIID in case of successful update,add
					if (hdResponse.getRecords() != null && hdResponse.getRecords().size() > 0) {
						Record respOfCISync = hdResponse.getRecords().get(0);				
						Record responseStatus = (Record)respOfCISync.getAttribute("response_status");
						if (responseStatus != null && "success".equalsIgnoreCase(responseStatus.getAttribute("status").toString())) {
							isRequestSuccess=true;
							// The CIID goes on the composite so that createCIRelationShips can
							// copy it onto each CI.
							ciId = responseStatus.getAttribute("ciid").toString();
							ciComposite.setAttribute("CIID", ciId);
						}
					}
					if (isRequestSuccess) {
						logger.log(Level.FINE, "CI added successfully adding the relationships {0}", ciComposite.toString());
						createCIRelationShips(ciComposite);
					}
					// The response is returned whether or not the status was success; only the
					// relationship sync depends on it.
					return hdResponse;
				}
			} catch (HelpDeskException e) {
				// A HelpDeskException in the V3 branch is printed and control falls through to the
				// categorized add/update path below.
				e.printStackTrace();
			}
			// This may send several read requests per CI and renames the CIs in place before
			// anything is written.
			Map<Operation, ConfigurationItemComposite> ciCompositeMap = categorizeCIsBasedOnExistance(ciComposite);

			try {
				// Failing to register the CI type is logged and ignored, so the CIs are still
				// sent.
				hdFactory.getCITypeHandler().addConfigurationItemType(
						hdFactory.getMediator().getConfigurationItemType(ciComposite));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "$$$$$$$$$$$$$$Main issue in cmdb");
				e.printStackTrace();
			}
			// The map is empty when the composite has no CIs, in which case the not-connected
			// response is returned.
			if(ciCompositeMap!=null && ciCompositeMap.size()>0){
				// The update group is sent first, then the add group. When both exist, the add's
				// response is returned.
				if (ciCompositeMap.containsKey(Operation.update)) {
					logger.log(Level.INFO, "CIs already exists,Hence update the CI {0}", ciCompositeMap.get(Operation.update));
					// updateCIComposite also creates the relationships for the update group.
					hdResponse = updateCIComposite(ciCompositeMap.get(Operation.update));
				}
				if (ciCompositeMap.containsKey(Operation.add)) {
					logger.log(Level.INFO, "CIs doesn't exist,Hence add the CI {0}", ciCompositeMap.get(Operation.add));
					// From here ciComposite refers to the add group, so the CIID below is set on
					// that group, not on the composite the caller passed in.
					ciComposite = ciCompositeMap.get(Operation.add);
	
					hdResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciComposite));
					if(hdResponse!=null){
						// 404 is treated as not connected and nothing more is done. 3016 is only
						// logged. A 200 or 201 (created) response is read for the new CI id.
						if (hdResponse.getStatusCode() != 404) {
							if (hdResponse.getStatusCode() == HelpDeskConstants.UNABLE_TO_PERFORM_REQ_OPERATION) {
								logger.log(Level.WARNING, "Add CI -CIType doesn't exist ");
							}
							if (hdResponse.getStatusCode() == 200 || hdResponse.getStatusCode() == 201) {
								logger.log(Level.FINE, "CI added successfully adding the relationships {0}",
										ciComposite.toString());
								// The first record's "ci" attribute is taken as the new CI's id.
								Record record = hdResponse.getRecords().get(0);
								String ciId = record.getAttribute("ci").toString();
								ciComposite.setAttribute("CIID", ciId);
								createCIRelationShips(ciComposite);
	
							}
	
						}
					}
				}
			}
		} else {
			logger.log(Level.FINE, "Add CI not allowed as per the CI settings {0}", ciComposite.getCiType());
		}
		return hdResponse;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.me.helpdesk.factory.handler.interfaces.ConfigurationItemHandler#
	 * deleteCIComposite(com.me.helpdesk.object.ConfigurationItemComposite)
	 */

	@Override
	public HelpDeskResponse deleteCIComposite(ConfigurationItemComposite ciComposite) {
		logger.log(Level.FINE, "Delete CI {0}", ciComposite);
		// No existence check or relationship cleanup is done; the request built from the composite
		// is sent and its response returned unchanged.
		return hdFactory.getRequestHandler().sendRequest(
				hdFactory.getReqObjGenerator().getHDRequest(ciComposite));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.me.helpdesk.factory.handler.interfaces.ConfigurationItemHandler#
	 * updateCIComposite(com.me.helpdesk.object.ConfigurationItemComposite)
	 */

	@Override
	public HelpDeskResponse updateCIComposite(ConfigurationItemComposite ciComposite) {

		logger.log(Level.FINE, "update CI {0}", ciComposite);

		// The composite must hold at least one CI, since get(0) on an empty list throws;
		// MGDISPLAYNAME is only logged.
		ConfigurationItem ci = ciComposite.getCis().get(0);
		String ciNameForMG = ci.getFields().get("MGDISPLAYNAME");
		logger.log(Level.FINE, "Before adding CI Relationships - MGDISPLAYNAME - {0}",ciNameForMG);
		HelpDeskResponse hdResponse = hdFactory.getRequestHandler().sendRequest(
				hdFactory.getReqObjGenerator().getHDRequest(ciComposite));
		logger.log(Level.FINE, "CI updated successfully proceeding with relationships - {0}", ciComposite.toString());
		// Only a 200 response records a new CIID; relationships are still synced below for any
		// status, using whatever CIID the composite already holds.
		if (hdResponse.getStatusCode() == 200) {
			Record record = hdResponse.getRecords().get(0);
			String ciId = record.getAttribute("ci").toString();
			ciComposite.setAttribute("CIID", ciId);

		}
		createCIRelationShips(ciComposite);

		return hdResponse;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.me.helpdesk.factory.handler.interfaces.ConfigurationItemHandler#
	 * handleCIComposite(com.me.helpdesk.object.ConfigurationItemComposite)
	 */

	@Override
	public HelpDeskResponse handleCIComposite(ConfigurationItemComposite ciComposite) {
		// The default handler does nothing here and returns null.
		return null;
	}

	/**
	 * Once the CIs are added then its respective relationships are added .
	 * 
	 * @param ciComposite
	 */
	private void createCIRelationShips(ConfigurationItemComposite ciComposite) {

		// Stale relationships named by the mediator are deleted first. A 404 on any delete ends
		// the whole sync, so no relationships are added either.
		List<CIRelationShip> deleteCIRelationShips = hdFactory.getMediator().getDeleteRelationShips(ciComposite);
		for (CIRelationShip ciRelationShip : deleteCIRelationShips) {
			HelpDeskResponse hdResponse = hdFactory.getCIRelationShiphandler().deleteCIRelationShip(ciRelationShip);
			if (hdResponse.getStatusCode() == 404) {
				return;
			}
		}


		for (ConfigurationItem ci : ciComposite.getCis()) {
			// Each CI needs the composite's CIID before the mediator builds its relationships,
			// which refer to it.
			ci.setAttribute("CIID", ciComposite.getAttribute("CIID"));
			List<CIRelationShip> ciRelationShips = hdFactory.getMediator().getRelationShips(ci);
			for (CIRelationShip ciRelationShip : ciRelationShips) {
				// Deletes ignore their response; a 404 on an add stops all remaining
				// relationships, for this CI and the CIs after it.
				if(ciRelationShip.getOperation() == Operation.delete){
					hdFactory.getCIRelationShiphandler().deleteCIRelationShip(ciRelationShip);
				}else{
					HelpDeskResponse helpDeskResponse = hdFactory.getCIRelationShiphandler().addCIRelationShip(ciRelationShip);
					if (helpDeskResponse.getStatusCode() == 404) {
						logger.log(Level.WARNING, "Unable to perform request operation while adding CIRelationship {0}", ciRelationShip);
						return;
					}
				}
			}
		}

	}

	/**
	 * Internal API to know whether a CI exists in the Helpdesk or not. If it
	 * exists then UPDATE operation will be performed and if it doesnt exists
	 * then a ADD operation is performed
	 * 
	 * @param ci
	 * @return
	 */
	@Override
	public CMDBBoolean isCIPresent(ConfigurationItem ci) {

		// UNKNOWN is kept for a null CI or a 404 response, so callers that test only for NO treat
		// it like a found CI.
		CMDBBoolean toReturn =  CMDBBoolean.UNKNOWN;
		if (ci != null) {
			Operation operation = ci.getOperation();
			// The CI is wrapped in a read composite with its operation set to read, so the
			// generator builds a lookup; the original operation is restored afterwards.
			ConfigurationItemComposite ciComposite = new ConfigurationItemComposite(ci.getCiType(),Operation.read);
			ci.setOperation(Operation.read);
			try {
				ciComposite.add(ci);
			} catch (HelpDeskException e) {
				// If adding to the composite fails, the error is printed and the request is still
				// sent.
				e.printStackTrace();
			}
			HelpDeskResponse hdResponse = hdFactory.getRequestHandler().sendRequest(
					hdFactory.getReqObjGenerator().getHDRequest(ciComposite));
			if (hdResponse.getStatusCode() != 404) {
				// Existence means at least one record came back: a 200 with zero records gives NO,
				// a 404 leaves UNKNOWN.
				toReturn = (hdResponse.getRecords()!=null && hdResponse.getRecords().size()>0)? CMDBBoolean.YES: CMDBBoolean.NO;
			}
			if (toReturn == CMDBBoolean.YES) {
				// the id of the CI found, where an update of it is sent
				ci.setAttribute("CIID", hdResponse.getRecords().get(0).getAttribute("ci"));
			}
			// Restoring the operation leaves the caller's CI as it was apart from the CIID set
			// above.
			ci.setOperation(operation);

		}

		return toReturn;
	}



	/**
	 * New Map which has operation as a key and the CIs needing that operation below it.
	 * A CI that already exists in the helpdesk gets an update, otherwise an add.
	 * A CI that carries a CIDISPLAYNAME field is categorized by its display name instead.
	 * @param ciComposite - ConfigurationItemComposite whose CIs are categorized.
	 * @return - Map
	 */
	public Map<Operation, ConfigurationItemComposite> categorizeCIsBasedOnExistance(ConfigurationItemComposite ciComposite) {
		Map<Operation, ConfigurationItemComposite> toReturn = new HashMap<>();
		boolean isUpdateCINameForDisplayName = false;

		for (ConfigurationItem ci : ciComposite.getCis()) {
			String ciDisplayName=null;

			// Only CIs without CIDISPLAYNAME are handled in this loop; the others are left for the
			// display-name pass.
			if(ci.getFields().get("CIDISPLAYNAME") == null){
				Operation operation = Operation.add;		
				ConfigurationItemComposite operationComposite = null;

				String ciName = ci.getCiName();
				String ciNameToBeSent = ciName;
				// A stored CIID must be a Long, and RESOURCEID below must be a non-null Integer,
				// or the casts throw; -1 and "" mark values the product has not stored.
				long ciidInProduct = (long) (ci.getAttribute("CIID") == null?-1L:ci.getAttribute("CIID"));
				String ciNameInProduct = (String) (ci.getAttribute("CINAME") == null?"":ci.getAttribute("CINAME"));
				int resourceid = (int)ci.getAttribute("RESOURCEID");
				boolean isResIdPresentInCiName=false;
				// The suffix test uses indexOf anywhere in the name: with resourceid 42,
				// "web01_42" matches, and so does "web01_421".
				if(ciName.indexOf("_"+resourceid) !=-1){
					isResIdPresentInCiName=true;
				}
				CMDBBoolean isCIInPdtPresent= CMDBBoolean.NO ;

				// When the product already stores a CIID and name, that stored name is sent, and
				// it gets an update only if it is still found.
				if(ciidInProduct != -1 && !ciNameInProduct.isEmpty()){
					ConfigurationItem ciInPdt = new ConfigurationItem(ciNameInProduct, ci.getCiType(), ci.getOperation());
					isCIInPdtPresent= isCIPresent(ciInPdt);
					operation = (isCIInPdtPresent == CMDBBoolean.YES)?Operation.update : Operation.add;
					ciNameToBeSent= ciNameInProduct;
					logger.log(Level.INFO, "categorizeCIsBasedOnExistance - in ciNameInProduct check: ciNameToBeSent :"+ciNameToBeSent+" for ResId:"+resourceid);
				}else{
					ConfigurationItem ciOriginal = new ConfigurationItem(ciName, ci.getCiType(), ci.getOperation());
					CMDBBoolean isCIOrigPresent= isCIPresent(ciOriginal);
					// Only NO leads to an add under the plain name; UNKNOWN (a 404) goes on to the
					// suffixed check like a found name.
					if(isCIOrigPresent == CMDBBoolean.NO ){
						logger.log(Level.INFO, "categorizeCIsBasedOnExistance - in else check: isCIOrigPresent :"+isCIOrigPresent+" for ResId:"+resourceid+" ciOriginal:"+ciOriginal);
						operation=Operation.add;
						ciNameToBeSent=ciOriginal.getCiName();
					}else {
						// A taken name is resolved by the resource id suffix. Example: "web01"
						// exists and resourceid is 42, so "web01_42" is looked up; if found it is
						// updated with its CIID, otherwise it is added as a new CI.
						String ciNameWithResId=isResIdPresentInCiName?ciName:(ciName+ "_" + resourceid);
						ConfigurationItem ciUpdated = new ConfigurationItem(ciNameWithResId, ci.getCiType(), ci.getOperation());
						CMDBBoolean isCIUpdatedPresent= isCIPresent(ciUpdated);
						logger.log(Level.INFO, "categorizeCIsBasedOnExistance - in else check: isCIUpdatedPresent :"+isCIUpdatedPresent+" for ResId:"+resourceid+" ciNameWithResId:"+ciNameWithResId);
						if (isCIUpdatedPresent == CMDBBoolean.NO){			                	  
							operation=Operation.add;
						}else{

							operation=Operation.update;
							ci.setAttribute("CIID", ciUpdated.getAttribute("CIID"));
						}
						ciNameToBeSent=ciUpdated.getCiName();
					}
				}
				logger.log(Level.INFO, "categorizeCIsBasedOnExistance: final ciNameToBeSent:"+ciNameToBeSent+" for ResId:"+resourceid+" operation:"+operation);
				// The chosen name becomes both the CI name and the mandatory "Name" field sent to
				// the help desk.
				ci.setCiName(ciNameToBeSent);
				ci.addMandatoryField("Name",ciNameToBeSent);			

				// At most one composite exists per operation. It is created on first need with the
				// source composite's attributes and type.
				operationComposite = toReturn.get(operation);
				if(operationComposite==null){
					operationComposite= new ConfigurationItemComposite(ci.getCiType(),operation);
					operationComposite.setAttributes(ciComposite.getAttributes());
					toReturn.put(operation, operationComposite);
				}
				ci.setOperation(operation);
				try {
					// A CI that cannot be added is printed and left out of its group.
					operationComposite.add(ci);
				} catch (HelpDeskException e) {
					e.printStackTrace();
				}


			}
			else{
				ciDisplayName= ci.getFields().get("CIDISPLAYNAME");
				logger.log(Level.INFO, "ciName from CIDISPLAYNAME - {0}",ciDisplayName);
				isUpdateCINameForDisplayName = true;
				// This CI is categorized by its display name below, into the same groups as the
				// CIs categorized here.
				continue;

			}




		}
		// The second pass only runs if some CI had a display name, and it adds into the same map,
		// so both passes share one group per operation.
		if(isUpdateCINameForDisplayName){
			toReturn = categorizeCIsBasedOnDisplayNames(ciComposite, toReturn);
		}

		return toReturn;
	}

	/**
	 * Categorizes the CIs that have a CIDISPLAYNAME field by operation, using it as the name, into
	 * the groups of toReturn, which it returns.
	 */
	private Map<Operation, ConfigurationItemComposite> categorizeCIsBasedOnDisplayNames(ConfigurationItemComposite ciComposite, Map<Operation, ConfigurationItemComposite> toReturn) {
		// Each CI that has a CIDISPLAYNAME is named from its display name, the stored product name
		// and the resource id suffix.
		for (ConfigurationItem ci : ciComposite.getCis()) {
			if(ci.getFields().get("CIDISPLAYNAME") == null){
				// categorized by categorizeCIsBasedOnExistance
				continue;
			} 
			Operation operation = Operation.add;		
			ConfigurationItemComposite operationComposite = null;

			String ciName = ci.getCiName();
			String ciNameToBeSent = ciName;
			// The same casts and defaults apply as in categorizeCIsBasedOnExistance.
			long ciidInProduct = (long) (ci.getAttribute("CIID") == null?-1L:ci.getAttribute("CIID"));
			String ciNameInProduct = (String) (ci.getAttribute("CINAME") == null?"":ci.getAttribute("CINAME"));
			logger.log(Level.INFO, "ciidInProduct: {0}, ciName: {1}, ciNameInProduct {2}", new String[]{(ciidInProduct+""),ciName,ciNameInProduct});
			int resourceid = (int)ci.getAttribute("RESOURCEID");
			CMDBBoolean isCIInPdtPresent= CMDBBoolean.NO ;
			String ciDisplayName=null;			
			if(ci.getFields().get("CIDISPLAYNAME") != null){
				ciDisplayName= ci.getFields().get("CIDISPLAYNAME");
				logger.log(Level.INFO, "ciName from CIDISPLAYNAME - {0}",ciDisplayName);
			}

			// The display name is looked up for every CI here, and the result is used in both
			// branches below.
			ConfigurationItem ciWithDispNameObj = new ConfigurationItem(ciDisplayName, ci.getCiType(), ci.getOperation());		
			CMDBBoolean isCIWithDispNamePresent= isCIPresent(ciWithDispNameObj);

			// A stored product CIID and name decide the operation: update if the stored name is
			// found, otherwise add.
			if(ciidInProduct != -1 && !ciNameInProduct.isEmpty()){
				ConfigurationItem ciInPdt = new ConfigurationItem(ciNameInProduct, ci.getCiType(), ci.getOperation());
				isCIInPdtPresent= isCIPresent(ciInPdt);
				if(isCIInPdtPresent == CMDBBoolean.YES){ 
					operation = Operation.update;

				}else{
					operation = Operation.add;
				}
				ciNameToBeSent= ciNameInProduct;
				ci.setCiName(ciNameInProduct);

				// When the display name differs from the stored name, the display name is sent, or
				// its suffixed form if either form exists. Example: stored "srv-old", display
				// "srv", resourceid 7, with "srv" found and "srv_7" not, sends "srv_7" and keeps
				// the operation from the stored name. The CI name itself stays the stored one.
				if(ciDisplayName != null && !ciNameInProduct.equals(ciDisplayName)){					

					String ciNameWithResId=ciDisplayName.indexOf("_"+resourceid) !=-1?ciDisplayName:(ciDisplayName+"_"+resourceid);
					ConfigurationItem ciDispNameWithResIdObj = new ConfigurationItem(ciNameWithResId, ci.getCiType(), ci.getOperation());
					CMDBBoolean isCIUpdatedPresent= isCIPresent(ciDispNameWithResIdObj);	
					ciNameToBeSent=ciDisplayName;
					if((isCIUpdatedPresent == CMDBBoolean.YES || isCIWithDispNamePresent == CMDBBoolean.YES)){

						ciNameToBeSent= ciNameWithResId;
						// The operation switches to update only when the suffixed display name
						// exists.
						operation=isCIUpdatedPresent == CMDBBoolean.YES ?Operation.update : operation;
					}
					logger.log(Level.INFO, "Updating existing CI Name to displayname - ciNameInProduct {0} ciDisplayName {1}",new String[]{ciNameInProduct,ciDisplayName});

				}
				logger.log(Level.INFO, "categorizeCIsBasedOnDisplayNames - in ciNameInProduct check: ciNameToBeSent :"+ciNameToBeSent+" for ResId:"+resourceid+" operation: "+operation);

			}else if(isCIWithDispNamePresent == CMDBBoolean.NO ){
				ci.setCiName(ciDisplayName);	
				ciNameToBeSent = ciDisplayName;
				logger.log(Level.INFO, "categorizeCIsBasedOnDisplayNames - in else check: isCIWithDispNamePresent :"+isCIWithDispNamePresent+" for ResId:"+resourceid+" ciWithDispNameObj:"+ciWithDispNameObj);
				operation=Operation.add;

			}else{
				// A taken display name falls back to its resource-suffixed form, which is updated
				// if found and added otherwise.
				String ciNameWithResId=ciDisplayName.indexOf("_"+resourceid) !=-1?ciDisplayName:(ciDisplayName+"_"+resourceid);
				ConfigurationItem ciDispNameWithResIdObj = new ConfigurationItem(ciNameWithResId, ci.getCiType(), ci.getOperation());
				CMDBBoolean isCIUpdatedPresent= isCIPresent(ciDispNameWithResIdObj);		                	  
				logger.log(Level.INFO, "categorizeCIsBasedOnDisplayNames - in else check: isCIUpdatedPresent :"+isCIUpdatedPresent+" for ResId:"+resourceid+" ciNameWithResId:"+ciNameWithResId);
				if (isCIUpdatedPresent == CMDBBoolean.NO){			                	  
					operation=Operation.add;
				}else{

					operation=Operation.update;
				}
				ciNameToBeSent=ciDispNameWithResIdObj.getCiName();

				ci.setCiName(ciNameToBeSent);

			}

			// CIDISPLAYNAME is overwritten with the chosen name so later steps see the name
			// actually sent.
			ci.getFields().put("CIDISPLAYNAME", ciNameToBeSent);

			logger.log(Level.INFO, "categorizeCIsBasedOnDisplayNames: final ciNameToBeSent:"+ciNameToBeSent+" for ResId:"+resourceid+" operation:"+operation);

			ci.addMandatoryField("Name",ciNameToBeSent);

			// The CI joins the operation groups from the first pass, so update and add composites
			// may mix CIs from both passes.
			operationComposite = toReturn.get(operation);
			if(operationComposite==null){
				operationComposite= new ConfigurationItemComposite(ci.getCiType(),operation);
				operationComposite.setAttributes(ciComposite.getAttributes());
				toReturn.put(operation, operationComposite);
			}			
			ci.setOperation(operation);
			try {
				operationComposite.add(ci);			
			} catch (HelpDeskException e) {
				e.printStackTrace();
			}			 
		}
		return toReturn;
	}
}
