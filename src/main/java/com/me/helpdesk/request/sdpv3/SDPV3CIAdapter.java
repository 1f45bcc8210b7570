/*
 * Turns a ConfigurationItemComposite into requests for one integration servlet: every supported
 * operation uses the same path, and the JSON body says what to do. For add and update only the
 * first CI is sent. It goes as device_info, holding its attribute values, and meta_info,
 * describing each field and the CI's type chain. Field keys are normalized while device_info is
 * built, and their original labels are kept in ciFieldsDisplayNames for getMetaInfoFieldJson to
 * read later, so device_info must be built first. Delete sends only resource ids.
 */
package com.me.helpdesk.request.sdpv3;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.request.AbstractRequestAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPV3CIAdapter extends AbstractRequestAdapter {

    private static final String V3_CMDB_URL = "/api/v3/IntegrationRuleServlet";

    /**
     * Maps normalized sline_ keys back to the original field labels. It is rebuilt on every
     * device_info build, so it only describes the most recent CI.
     */
    private HashMap<String, String> ciFieldsDisplayNames = new HashMap<String, String>();
    
    /**
     * Set by the constructor; its operation drives the URL, the method and the body.
     */
    ConfigurationItemComposite ciComp = null;

    public SDPV3CIAdapter(final ConfigurationItemComposite ciComp, String technKey) {
        super(SDPV3CIAdapter.getUrl(ciComp), HelpDeskConstants.Modules.CI,
                ciComp.getOperation().toString(), "json", technKey);
        this.ciComp = ciComp;
    }

    public String getInputData(final ConfigurationItemComposite ciComp) {
        String inputData = null;
        switch (ciComp.getOperation()) {
        case add:
        case update:
            // Only index 0 is sent even when the composite holds more CIs; an empty composite
            // gives a null body.
            if (ciComp.getCis().size() > 0) {
                inputData = getInputDataForAddOrUpdateCI(ciComp.getCis().get(0));
            }
            break;
        case delete:
        	inputData = getInputDataForDeleteCI(ciComp);
            break;
        case read:
        default:
            inputData = null;
            break;
        }
        return inputData;
    }

    private String getInputDataForAddOrUpdateCI(final ConfigurationItem configurationItem) {
        JSONObject jsonToReturn = new JSONObject();
        try {
            JSONObject deviceInfo = getDeviceInfoJson(configurationItem);
            // Must come after getDeviceInfoJson, because meta_info lists the keys device_info
            // ended up with and reads the display names that call just recorded.
            JSONObject metaInfo = getMetaInfoJson(configurationItem, deviceInfo);
            jsonToReturn.put("device_info", deviceInfo);
            jsonToReturn.put("meta_info", metaInfo);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonToReturn.toString();
    }

	private JSONObject getDeviceInfoJson(final ConfigurationItem configurationItem) {
		JSONObject deviceInfo = new JSONObject();
		try {
		    // RESOURCEID must be set; without it this line throws, and the catch returns a
		    // device_info that is still empty.
		    deviceInfo.put("id", configurationItem.getAttribute("RESOURCEID").toString());
			// A null CIID is treated as -1, and -1 from either source means no ciid key is sent.
			String ciid = configurationItem.getAttribute("CIID")!=null? configurationItem.getAttribute("CIID").toString():"-1";
			if(! "-1".equalsIgnoreCase(ciid)){
			    deviceInfo.put("ciid", ciid);
			}
			// Reset here so that labels from a previous CI do not appear in this CI's meta_info.
			ciFieldsDisplayNames = new HashMap<String, String>();
			String key = "";
			String value = "";
			for (Map.Entry<String, String> entry : configurationItem.getMandatoryFields().entrySet()) {
			    key = entry.getKey();
			    value = entry.getValue();
			    // CI Type is skipped here because the type is sent in meta_info as device_type
			    // instead.
			    if("CI Type".equalsIgnoreCase(key)){
			        continue;
			    }
			    key = "name".equalsIgnoreCase(key)? "name" : getDeviceInfoFieldKeyString(key);
			    deviceInfo.put(key, value);
			}
			
			// Optional fields are written after the mandatory ones. A field that normalizes to the
			// same key, including id or ciid, therefore replaces the earlier value.
			for (Map.Entry<String, String> entry : configurationItem.getFields().entrySet()) {
			    key = entry.getKey();
			    value = entry.getValue();
			    key = "name".equalsIgnoreCase(key)? "name" : getDeviceInfoFieldKeyString(key);
			    deviceInfo.put(key, value);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return deviceInfo;
	}

	/**
	 * Maps a field label to a device_info key. The labels name, resourceid and ciid map to fixed
	 * keys. Any other label is lowercased, each run of spaces, slashes and parentheses becomes one
	 * underscore, a trailing underscore is dropped and sline_ is prefixed. For example, Serial No
	 * (Asset) becomes sline_serial_no_asset, and that key is recorded against the original label.
	 */
	private String getDeviceInfoFieldKeyString(final String field) {
	    String toReturn = "";
	    if("name".equalsIgnoreCase(field)){
	        toReturn = "name";
	    }
	    else if("resourceid".equalsIgnoreCase(field)){
	    	toReturn = "id";
	    }
	    else if("ciid".equalsIgnoreCase(field)){
	        toReturn = "ciid";
	    }
	    else{
	        toReturn = "sline_"+field.toLowerCase().replaceAll("[ /()]+", "_");
	        if(toReturn.endsWith("_")){
	            toReturn = toReturn.substring(0, toReturn.length()-1);
	        }
	        if(ciFieldsDisplayNames != null){
	            ciFieldsDisplayNames.put(toReturn,field);
	        }
	    }
        return toReturn;
    }

	private JSONObject getMetaInfoJson(final ConfigurationItem ci, final JSONObject deviceInfoFields) {
		JSONObject metaInfo = new JSONObject();
		try {
		    // SUBGROUP becomes the meta name; a missing attribute gives null rather than the text
		    // null.
		    String metaInfoDevName = Objects.toString(ci.getAttribute("SUBGROUP"), null);
		    String metaInfoDevType = ci.getCiType();
		    metaInfo.put("name", metaInfoDevName);
		    metaInfo.put("device_type", metaInfoDevType);
		    // PARENTTYPE starts the type chain; deeper levels come from PARENTTYPE1, PARENTTYPE2
		    // and so on.
		    if(ci.getAttribute("PARENTTYPE")!=null){
		        JSONObject parentType = new JSONObject();
		        parentType.put("name", ci.getAttribute("PARENTTYPE").toString());
		        addParentTypeRecursively(ci,parentType,1);
		        metaInfo.put("parent", parentType);
		    }
		    metaInfo.put("fields", getMetaInfoFieldJson(deviceInfoFields));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return metaInfo;
	}

    /**
     * Nests each numbered parent inside the previous one and stops at the first level that is
     * absent, empty or the text null. With PARENTTYPE A and PARENTTYPE1 B, parent becomes {name:
     * A, parent: {name: B}}.
     */
    private void addParentTypeRecursively(final ConfigurationItem ci, final JSONObject parntType, final int i)
            throws Exception {
        String parentTypeName = (String) ci.getAttribute("PARENTTYPE" + i);
        if (parentTypeName != null && !parentTypeName.equalsIgnoreCase("")
                && !parentTypeName.equalsIgnoreCase("null")) {
            JSONObject parentTypeJson = new JSONObject();
            parentTypeJson.put("name", parentTypeName);
            parntType.put("parent", parentTypeJson);
            addParentTypeRecursively(ci, parentTypeJson, i + 1);
        }
    }
	
	private JSONObject getMetaInfoFieldJson(final JSONObject deviceInfo) {
		JSONObject metaInfoFieldsJson = new JSONObject();
		try {
			Iterator<String> keys = deviceInfo.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// id and ciid identify the device and are not described as fields.
				if("id".equalsIgnoreCase(key) || "ciid".equalsIgnoreCase(key)){
					continue;
				}
				JSONObject innerFieldJson = new JSONObject();
				String displayNameValue = key;
				if(ciFieldsDisplayNames != null && ciFieldsDisplayNames.containsKey(key)){
				    displayNameValue = ciFieldsDisplayNames.get(key);
				}
				else{					
					// Fallback for keys with no recorded label, such as name. It takes the text
					// after the first underscore, turns underscores into spaces and capitalizes
					// each word, so sline_asset_tag would read Asset Tag and name reads Name.
					displayNameValue = WordUtils.capitalize(displayNameValue.substring(displayNameValue.indexOf("_")+1).replace("_", " "));
				}
				innerFieldJson.put("display_name", displayNameValue);
				// Every field is declared as a single-line string, whatever its value.
				innerFieldJson.put("type", "string");
				innerFieldJson.put("display_type", "Single Line");
				metaInfoFieldsJson.put(key, innerFieldJson);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return metaInfoFieldsJson;
	}
	private String getInputDataForDeleteCI(ConfigurationItemComposite ciComposite) {
		JSONObject jsonToReturn = new JSONObject();
		try{
			// More than one CI gives an array of id objects under to_be_deleted, exactly one CI
			// gives a single object under the same key, and an empty composite gives {}.
			if(ciComposite.getSize()>1){
				JSONArray innerJsonArray = new JSONArray();
				for(ConfigurationItem ci:ciComposite.getCis()){
					JSONObject innerObject = new JSONObject();
					innerObject.put("id", ci.getAttribute("RESOURCEID").toString());
					innerJsonArray.put(innerObject);
					jsonToReturn.put("to_be_deleted", innerJsonArray);
				}
			}
			else if(ciComposite.getSize()==1){
                ConfigurationItem ci = ciComposite.getCis().get(0);
				JSONObject innerObject = new JSONObject();
				innerObject.put("id", ci.getAttribute("RESOURCEID").toString());
				jsonToReturn.put("to_be_deleted", innerObject);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return jsonToReturn.toString();
	}

    /**
     * add, update, delete and read all share one servlet path; any other operation gets a null
     * URL.
     */
    private static String getUrl(final ConfigurationItemComposite ciComp) {
        String url = null;
        String operation = ciComp.getOperation().toString();
        if (HelpDeskConstants.Operation.add.toString().equals(operation)
                || HelpDeskConstants.Operation.update.toString().equals(operation)
                || HelpDeskConstants.Operation.delete.toString().equals(operation)
                || HelpDeskConstants.Operation.read.toString().equals(operation)) {
            url = V3_CMDB_URL;
        }
        return url;
    }

    private HelpDeskConstants.Method getMethod(final HelpDeskConstants.Operation operation) {
        if (HelpDeskConstants.Operation.read.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.GET;
        }
        if (HelpDeskConstants.Operation.add.toString().equals(operation.toString())
                || HelpDeskConstants.Operation.update.toString().equals(operation.toString())) {
            return HelpDeskConstants.Method.POST;
        }
        if (HelpDeskConstants.Operation.delete.toString().equals(operation.toString())) {
            // Delete is sent as POST, with the ids carried in the body.
            return HelpDeskConstants.Method.POST;
        }
        return HelpDeskConstants.Method.GET;
    }

    @Override
    public String getInputData() {
        return getInputData(ciComp);
    }

    @Override
    public HelpDeskConstants.Method getMethod() {
        return getMethod(ciComp.getOperation());
    }
}
