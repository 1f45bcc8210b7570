/*
 * Builds requests that add, update or delete a relationship between two CIs through one
 * integration servlet path, whatever the operation. The destination comes from getToCI and the
 * relationship type is given by name. The source is the key of the last related-CI entry visited
 * across all groups in the related-CIs map. getMethod maps the same operation to GET, POST or
 * DELETE.
 */
package com.me.helpdesk.request.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.request.AbstractRequestAdapter;

import java.util.Map;

import org.json.JSONObject;

public class SDPV3CIRelationShipReqAdapter extends AbstractRequestAdapter{

	/**
	 * Set by the constructor; getInputData() and getMethod() both read its operation.
	 */
	CIRelationShip relationShip;
	private static final String CI_RELATIONSHIP_URLPATH = "/api/v3/IntegrationRelationshipServlet";
	
	public SDPV3CIRelationShipReqAdapter(final CIRelationShip relationShip, String technKey) {
		super(CI_RELATIONSHIP_URLPATH, HelpDeskConstants.Modules.CI_RELATIONSHIP, relationShip.getOperation().toString(), "json", technKey);
		this.relationShip = relationShip;
	}
	
	/**
	 * Add and update share one body builder; read and any unknown operation send a null body.
	 */
	public String getInputData(final CIRelationShip relationShip) {
		String inputData = null;
		switch (relationShip.getOperation()) {
        	case add:
        	case update:
        		if(relationShip != null){
        			inputData = getInputDataForAddCIRelationship(relationShip);
        		}
        		break;
        	case delete:
        		inputData = getInputDataForDeleteCIRelationship(relationShip);
        		break;
        	case read:
        	default:
        		inputData = null;
        		break;
		}
		return inputData;
	}
	private String getInputDataForAddCIRelationship(CIRelationShip relationShip) {
		JSONObject outerJson = new JSONObject();
		try{
			String relationShipType = relationShip.getRelationShiptype();
			String destinationCIResID = relationShip.getToCI();
			String sourceCIResID = null;
			
			JSONObject integration_relationship = new JSONObject();
			JSONObject destination_ci = new JSONObject();
			destination_ci.put("id", destinationCIResID);
			JSONObject relationShipTypeObj = new JSONObject();
			relationShipTypeObj.put("name", relationShipType);
			
			// Each pass overwrites sourceCIResID, so the source is the key of the last entry
			// visited. With one group holding a single entry, that entry's key is used.
			for(Map.Entry<String,RelatedCIs> entryOfRelatedCIsMap:relationShip.getRelatedCIsMap().entrySet()){
				for(Map.Entry<String, Map<String, String>>entryOfRelatedCIs:entryOfRelatedCIsMap.getValue().getRelatedCIs().entrySet()){
					sourceCIResID =  entryOfRelatedCIs.getKey();
				}
			}
			JSONObject source_ci  = new JSONObject();
			// With no related entries an empty JSON object is returned, and no relationship is
			// described.
			if(sourceCIResID == null){
				return outerJson.toString();
			}
			source_ci.put("id",sourceCIResID);
			integration_relationship.put("destination_device", destination_ci);
			integration_relationship.put("source_device", source_ci);
			integration_relationship.put("relationship_type", relationShipTypeObj);
			outerJson.put("integration_relationship", integration_relationship);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return outerJson.toString();
	}

	private String getInputDataForDeleteCIRelationship(CIRelationShip relationShip) {
		JSONObject outerJson = new JSONObject();
		try{
			String relationShipType = relationShip.getRelationShiptype();
			String destinationCIResID = relationShip.getToCI();
			// Default source id, kept when the related-CIs map yields no entry; unlike add, delete
			// still sends a full body in that case.
			String sourceCIResID = "*";
			
			JSONObject integration_relationship = new JSONObject();
			JSONObject destination_ci = new JSONObject();
			destination_ci.put("id", destinationCIResID);
			JSONObject relationShipTypeObj = new JSONObject();
			relationShipTypeObj.put("name", relationShipType);
			
			for(Map.Entry<String,RelatedCIs> entryOfRelatedCIsMap:relationShip.getRelatedCIsMap().entrySet()){
				for(Map.Entry<String, Map<String, String>>entryOfRelatedCIs:entryOfRelatedCIsMap.getValue().getRelatedCIs().entrySet()){
					sourceCIResID =  entryOfRelatedCIs.getKey();
				}
			}
			JSONObject source_ci  = new JSONObject();
			source_ci.put("id",sourceCIResID);
			integration_relationship.put("destination_device", destination_ci);
			integration_relationship.put("source_device", source_ci);
			integration_relationship.put("relationship_type", relationShipTypeObj);
			outerJson.put("integration_relationship", integration_relationship);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return outerJson.toString();
	
	}

	/**
	 * Read uses GET, add and update use POST, delete uses DELETE, and any other operation falls
	 * back to GET.
	 */
	private HelpDeskConstants.Method getMethod(final HelpDeskConstants.Operation operation) {
        if (HelpDeskConstants.Operation.read.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.GET;
        }
        if (HelpDeskConstants.Operation.add.toString().equals(operation.toString())
                || HelpDeskConstants.Operation.update.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.POST;
        }
        if (HelpDeskConstants.Operation.delete.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.DELETE;
        }
        return HelpDeskConstants.Method.GET;
    }

    @Override
    public String getInputData() {
        return getInputData(relationShip);
    }

    @Override
    public HelpDeskConstants.Method getMethod() {
        return getMethod(relationShip.getOperation());
    }

}
