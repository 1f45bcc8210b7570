/*
 * Sends the configuration items of one CI type to the help desk and decides for each CI whether it
 * is an add or an update. addCIComposite first makes sure the type exists through the CI type
 * handler. categorizeCisBasedOnExistance then reads the help desk's existing name/id pairs and
 * splits the CIs into update and add groups, matching by stored CIID or else by name with a
 * _RESOURCEID suffix. Each CI then goes in its own request, built by the factory's generator with
 * the type's api_plural_name as TYPE_API_NAME. getHelpDeskRequest builds those per-CI requests
 * without sending them, apart from the read done for sorting.
 */
package com.me.helpdesk.factory.handler.sdpod;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.ConfigurationItemHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SDPODConfigurationItemHandler extends AbstractHelpDeskHandler implements ConfigurationItemHandler{

	public SDPODConfigurationItemHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	@Override
	public HelpDeskResponse addCIComposite(ConfigurationItemComposite ciComposite) {
		// Stays null when an exception is caught before any CI is sent, or when neither group has
		// a CI.
		HelpDeskResponse hdResponse = null;
		try{
			ciComposite.getCiType();
			ConfigurationItemType ciTypeObj = hdFactory.getMediator().getConfigurationItemType(ciComposite);

			// The type must exist first: any status other than 200 returns the type handler's
			// response and no CI is sent.
			HelpDeskResponse typeHandlerResponse = hdFactory.getCITypeHandler().addConfigurationItemType(ciTypeObj);
			if(typeHandlerResponse.getStatusCode() != 200){
				return typeHandlerResponse;
			}
			// Sends a read request and leaves ciComposite with CI_TYPE_OBJ set and its operation
			// set to read; the CIs inside also get their operation and possibly a new Name or
			// CIID.
			Map<HelpDeskConstants.Operation, ConfigurationItemComposite> categorizedMap = categorizeCisBasedOnExistance(ciComposite, ciTypeObj);
			if(categorizedMap.containsKey(HelpDeskConstants.Operation.update)) {
				ConfigurationItemComposite ciComp = categorizedMap.get(HelpDeskConstants.Operation.update);
				// updateCIComposite reads the type from this attribute, so it must be set before
				// the call.
				ciComp.setAttribute("CI_TYPE_OBJ", ciTypeObj);
				hdResponse = updateCIComposite(ciComp);
			}
			if(categorizedMap.containsKey(HelpDeskConstants.Operation.add)) {
				// One request per CI, and hdResponse is overwritten each time: with an update
				// group and three adds, only the third add's response is returned.
				for (ConfigurationItem confItem : categorizedMap.get(HelpDeskConstants.Operation.add).getCis()) {
					ConfigurationItemComposite toSend = new ConfigurationItemComposite(confItem.getCiType(), HelpDeskConstants.Operation.add);
					toSend.add(confItem);
					toSend.setAttribute("TYPE_API_NAME", ciTypeObj.getCiTypeFields().get(HelpDeskConstants.SDPCloudCITypeField.api_plural_name));
					hdResponse =  hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(toSend));
				}
			}
		} catch (JSONException jsone){
			jsone.printStackTrace();
		} catch (HelpDeskException hde) {
			hde.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return hdResponse;
	}


	@Override
	public HelpDeskResponse updateCIComposite(ConfigurationItemComposite ciComposite) {
		HelpDeskResponse updateResponse = null;
		// Precondition: CI_TYPE_OBJ must be set, as addCIComposite does; the loop catches only
		// HelpDeskException.
		ConfigurationItemType ciTypeObj = (ConfigurationItemType) ciComposite.getAttribute("CI_TYPE_OBJ");
		// Each CI goes separately, and a failing CI is printed and skipped, so the result is the
		// last response received, or null if none came back or the composite is empty.
		for (ConfigurationItem ci : ciComposite.getCis()) {
			try {
				ConfigurationItemComposite toSend = new ConfigurationItemComposite(ciComposite.getCiType(), HelpDeskConstants.Operation.update);
				toSend.add(ci);
				toSend.setAttribute("TYPE_API_NAME", ciTypeObj.getCiTypeFields().get(HelpDeskConstants.SDPCloudCITypeField.api_plural_name));
				updateResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(toSend));
			} catch (HelpDeskException hde) {
				hde.printStackTrace();
			}
		}
		return updateResponse;
	}

	@Override
	public HelpDeskResponse deleteCIComposite(ConfigurationItemComposite ciComposite) {
		// The whole composite goes in one request with its own operation, unlike add and update,
		// which split it per CI.
		return hdFactory.getRequestHandler()
				.sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciComposite));
	}

	@Override
	public HelpDeskResponse handleCIComposite(ConfigurationItemComposite ciComposite) {
		return null;
	}

	@Override
	public HelpDeskConstants.CMDBBoolean isCIPresent(ConfigurationItem ci) {
		return null;
	}

	@Override
	public Map<Long, HelpDeskRequest> getHelpDeskRequest(ConfigurationItemComposite ciComposite) {
		// Keyed by each CI's RESOURCEID, so two CIs with the same RESOURCEID leave only the later
		// request; an exception stops the loop and returns the entries built so far.
		Map<Long, HelpDeskRequest> listOfRequest = new HashMap<Long, HelpDeskRequest>();
		try {
			// Must be set by the caller; unlike addCIComposite, nothing here resolves the type.
			ConfigurationItemType ciTypeObj = (ConfigurationItemType) ciComposite.getAttribute("CI_TYPE_OBJ");
			Map<HelpDeskConstants.Operation, ConfigurationItemComposite> categorizedMap = categorizeCisBasedOnExistance(ciComposite, ciTypeObj);
			for (ConfigurationItemComposite ciComp : categorizedMap.values()){
				for (ConfigurationItem confItem : ciComp.getCis()) {
					ConfigurationItemComposite toSend = new ConfigurationItemComposite(confItem.getCiType(), ciComp.getOperation());
					toSend.add(confItem);
					toSend.setAttribute("TYPE_API_NAME", ciTypeObj.getCiTypeFields().get(HelpDeskConstants.SDPCloudCITypeField.api_plural_name));
					listOfRequest.put((Long)confItem.getAttribute("RESOURCEID"),hdFactory.getReqObjGenerator().getHDRequest(toSend));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listOfRequest;
	}
	/**
	 * Returns at most two entries, update and add, each holding a composite of the input's CI
	 * type; a group with no CIs gets no entry, so an empty input gives an empty map.
	 */
	private Map<HelpDeskConstants.Operation, ConfigurationItemComposite> categorizeCisBasedOnExistance(ConfigurationItemComposite ciComposite, ConfigurationItemType ciTypeObj) throws JSONException, HelpDeskException {
		Map<HelpDeskConstants.Operation, ConfigurationItemComposite> toReturn = new HashMap<HelpDeskConstants.Operation, ConfigurationItemComposite>();
		BiMap<Object, Object> nameIdMap =  (BiMap<Object, Object>) getCIDetailsFromHelpDesk(ciComposite, ciTypeObj);

		for (ConfigurationItem ci : ciComposite.getCis()) {
			Object ciid  = ci.getAttribute("CIID");
			// A CIID found among the map's ids means the CI is already linked, and it always
			// becomes an update.
			if(ciid != null && nameIdMap.containsValue(String.valueOf(ciid))){//available in desktopcentral and help desk
				String ciName = ci.getMandatoryFields().get("Name");
				String nameWithSuffix = new StringBuffer(ciName).append("_").append(ci.getAttribute("RESOURCEID")).toString();
				String ciNameInOD = (String)nameIdMap.inverse().get(String.valueOf(ciid));
				// Keeps the suffixed name the help desk already holds when the plain name is also
				// taken, e.g. "PC1" becomes "PC1_42", so the update does not rename it back. The
				// map's names are lower-cased.
				if(nameWithSuffix.toLowerCase().equals(ciNameInOD) && nameIdMap.containsKey(ciName.toLowerCase())){
					ci.getMandatoryFields().put("Name", nameWithSuffix);
				}
				ci.setOperation(HelpDeskConstants.Operation.update);
				if(toReturn.get(HelpDeskConstants.Operation.update) != null){
					toReturn.get(HelpDeskConstants.Operation.update).add(ci);
				} else {
					ConfigurationItemComposite updateComposite = new ConfigurationItemComposite(ciComposite.getCiType(), HelpDeskConstants.Operation.update);
					updateComposite.add(ci);
					toReturn.put(HelpDeskConstants.Operation.update, updateComposite);
				}
			} else{//not yet linked to a help desk CI by id; match by name
				// Name match, e.g. CI "PC1" with RESOURCEID 42: if "pc1" is not in the map it
				// stays PC1 and is added; if "pc1" is taken it becomes PC1_42, an update when
				// "pc1_42" also exists and an add otherwise; a name already ending in _42 that
				// exists is an update.
				String ciName = ci.getMandatoryFields().get("Name");
				boolean update = false;
				if(nameIdMap.containsKey(ciName.toLowerCase())){
					String suffix = new StringBuffer("_").append(ci.getAttribute("RESOURCEID")).toString();
					if(!ciName.endsWith(suffix)){
						StringBuffer newName = new StringBuffer(ciName).append(suffix);
						if(nameIdMap.containsKey(newName.toString().toLowerCase())){
							update = true;
							ciName = newName.toString();
						} else{
							ciName = newName.toString();
						}
						ci.getMandatoryFields().put("Name", ciName);
					} else{
						update = true;
					}
				}
				if(update){
					ci.setOperation(HelpDeskConstants.Operation.update);
					// Uses the possibly suffixed name, so the CIID is the help desk id of the
					// entry that matched.
					ci.setAttribute("CIID", nameIdMap.get(ciName.toLowerCase()));
					if(toReturn.get(HelpDeskConstants.Operation.update) != null){
						toReturn.get(HelpDeskConstants.Operation.update).add(ci);
					} else{
						ConfigurationItemComposite updateComposite = new ConfigurationItemComposite(ciComposite.getCiType(), HelpDeskConstants.Operation.update);
						updateComposite.add(ci);
						toReturn.put(HelpDeskConstants.Operation.update, updateComposite);
					}
				} else{
					ci.setOperation(HelpDeskConstants.Operation.add);
					if(toReturn.get(HelpDeskConstants.Operation.add) != null){
						toReturn.get(HelpDeskConstants.Operation.add).add(ci);
					} else {
						ConfigurationItemComposite addComposite = new ConfigurationItemComposite(ciComposite.getCiType(), HelpDeskConstants.Operation.add);
						addComposite.add(ci);
						toReturn.put(HelpDeskConstants.Operation.add, addComposite);
					}
				}
			}
		}
		return toReturn;
	}
	/**
	 * Sets CI_TYPE_OBJ and switches the caller's composite to the read operation, which it keeps
	 * afterwards. Returns the name/id bimap from the first record, or an empty one unless the
	 * status is 200, so that each CI then goes as an add.
	 */
	private Map<Object, Object> getCIDetailsFromHelpDesk(ConfigurationItemComposite ciComp, ConfigurationItemType ciTypeObj ) throws JSONException{
		BiMap map = HashBiMap.create();
		ciComp.setAttribute("CI_TYPE_OBJ", ciTypeObj);
		ciComp.setOperation(HelpDeskConstants.Operation.read);
		// Built after setOperation(read), so the request carries the read operation rather than
		// the caller's.
		HelpDeskResponse ciDetails = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciComp));
		if(ciDetails.getStatusCode() == 200){
			map = (BiMap) ciDetails.getRecords().get(0).getAttribute("BIMAP");

		}
		return map;
	}
}
