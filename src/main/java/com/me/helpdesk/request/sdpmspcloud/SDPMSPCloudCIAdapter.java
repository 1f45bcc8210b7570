/*
 * Extends the on-demand CI request builder for the MSP cloud flavour by adding a customer
 * reference to the JSON the parent produces. The composite is also kept in a private field, so
 * getInputData can inspect its operation and CI list after the parent has serialised it.
 */
package com.me.helpdesk.request.sdpmspcloud;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.request.sdpod.SDPODCIAdapter;

import org.json.JSONObject;

public class SDPMSPCloudCIAdapter extends SDPODCIAdapter {
	private final ConfigurationItemComposite mspCiComp;

	public SDPMSPCloudCIAdapter(ConfigurationItemComposite ciComp, String technKey) {
		super(ciComp, technKey);
		this.mspCiComp = ciComp;
	}
	
	
	
	
	// Adds the customer reference to the CI details on add and update
	@Override
    public String getInputData() {
        String baseResult = super.getInputData();
        
        HelpDeskConstants.Operation operation = mspCiComp.getOperation();
        if ((operation == HelpDeskConstants.Operation.add || operation == HelpDeskConstants.Operation.update) && mspCiComp.getCis() != null && !mspCiComp.getCis().isEmpty()) {
        	
            // Only the first CI's CUSTOMER_ID is used; it is written into the object keyed by that
            // CI's type, which gains "customer":{"id":"7"} for id 7.
            ConfigurationItem ci = mspCiComp.getCis().get(0);
                String customerId = (ci.getAttribute("CUSTOMER_ID") != null)?ci.getAttribute("CUSTOMER_ID").toString():null;
                if (customerId != null) {
                	try {
                		
                		JSONObject outerJson = new JSONObject(baseResult);
                		String ciType = ci.getCiType();
                		// If the type is null or absent from the parent's JSON, the parsed JSON is
                		// re-serialised without a customer entry.
                		if(ciType!= null && outerJson.has(ciType)) {
                			JSONObject ciDetails = outerJson.getJSONObject(ciType);
                			JSONObject customerJson = new JSONObject().put("id", customerId);
                			ciDetails.put("customer", customerJson); 
                		}
                		return outerJson.toString(); 
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                }
            
			
        }
        
        return baseResult;
    }

}
