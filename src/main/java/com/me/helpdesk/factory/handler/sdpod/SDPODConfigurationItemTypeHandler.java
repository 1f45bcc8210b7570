/*
 * Creates a configuration item type hierarchy on the help desk, then adds its custom (UDF) fields.
 * The one-argument addConfigurationItemType asks which type names exist and walks up the parent
 * chain to find the highest missing type. It passes that type to the two-argument overload, which
 * creates it and then each child below it in order. It then reads the requested type's fields and
 * walks back down the chain, sending each type's new attributes in one request and saving a
 * template once a field is created. Each type object's operation is set just before the factory's
 * request generator turns it into a request.
 */
package com.me.helpdesk.factory.handler.sdpod;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.ConfigurationItemTypeHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.CITypeAttribute;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPODConfigurationItemTypeHandler extends AbstractHelpDeskHandler implements ConfigurationItemTypeHandler, HelpDeskConstants 
{
	private static Logger logger = Logger.getLogger("CMDB");
	
	public SDPODConfigurationItemTypeHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	/**
	 * Returns the first availability reply when it is not 200, or a failed creation reply.
	 * Otherwise it returns the reply to reading the requested type; attribute and template replies
	 * are only logged.
	 */
	@Override
	public HelpDeskResponse addConfigurationItemType(ConfigurationItemType ciType) {
	
		HelpDeskResponse hdResponse = null;
		
		ciType.setOperation(HelpDeskConstants.CITypeOperation.checkAvailability);
		hdResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciType));
		if(hdResponse.getStatusCode() == 200){
			Map<String, Record> ciTypeInfoFromHD;
			// Maps each type name known to the help desk to its record, which carries
			// api_plural_name, id and an inherits record holding the parent's name.
			ciTypeInfoFromHD = (Map<String, Record>) hdResponse.getRecords().get(0).getAttribute("nameToRecordMap");
			ConfigurationItemType toAdd = null;
			
			ConfigurationItemType currentType = ciType;
			ConfigurationItemType addFieldsFrom = null;
			// Walks from the requested type up to the root. Example: chain A > B > C requested as
			// C, and the help desk knows only A. C and B are missing, so toAdd ends as B, A gets
			// its plural name, and addFieldsFrom ends as A.
			while (currentType != null){
				String typeName = currentType.getCiType();
				Record typeFromHD = ciTypeInfoFromHD.get(typeName);
				if(typeFromHD != null){
					if(currentType.getParentCIType() == null){
						currentType.getCiTypeFields().put(SDPCloudCITypeField.api_plural_name, (String) typeFromHD.getAttribute(SDPCloudCITypeField.api_plural_name.toString()));
					}
					else if(!currentType.getParentCIType().getCiType().equals(((Record) typeFromHD.getAttribute(SDPCloudCITypeField.inherits.toString())).getAttribute("name"))){
						// The type exists but under a different parent than in the chain, so no
						// type is created. Every ancestor's attributes are copied into this type's
						// composite, and fields are added from this type down.
						currentType.getCiTypeFields().put(SDPCloudCITypeField.api_plural_name, (String) typeFromHD.getAttribute(SDPCloudCITypeField.api_plural_name.toString()));
						CITypeAttributeComposite compToAdd = currentType.getCiTypeAttrComposite();
						addFieldsFrom = currentType;
						currentType = currentType.getParentCIType();
						while(currentType != null){
							for(CITypeAttribute attr:currentType.getCiTypeAttrComposite().getCITypeAttributes()){
								compToAdd.addCITypeAttribute(attr);
							}
							currentType = currentType.getParentCIType();
						}
						// The inner loop has left currentType null, and break skips the steps
						// below so addFieldsFrom stays on this type.
						break;
					}
					else
					{
						currentType.getCiTypeFields().put(SDPCloudCITypeField.api_plural_name, (String) typeFromHD.getAttribute(SDPCloudCITypeField.api_plural_name.toString()));
					}
					
				}
				else{
					// Overwritten at each missing type on the way up, so it ends as the highest
					// missing one; its children are created after it.
					toAdd = currentType;
				}
				addFieldsFrom = currentType;
				currentType = currentType.getParentCIType();
			}
			if(toAdd != null){
				// A type that could not be created is answered with the help desk's reply.
				hdResponse = this.addConfigurationItemType(toAdd, ciTypeInfoFromHD);
				if(hdResponse.getStatusCode() != 201){
					return hdResponse;
				}
			}
			else{
				logger.log(Level.INFO, "CI Type: "+ciType.getCiType()+" already exist, proceeding with UDF Fields");
			}
			
			
			// Read after any creation, so the requested type's field names on the help desk are
			// current; they drive the skip and rename rules below.
			ciType.setOperation(HelpDeskConstants.CITypeOperation.read);
			HelpDeskResponse typeMetaInfo = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciType));
			hdResponse = typeMetaInfo;
			if(typeMetaInfo.getStatusCode() == 200){
				
				Record availableFields = typeMetaInfo.getRecords().get(0);
				Set<String> availableFieldNames =  availableFields.getAttributes().keySet();
				List<String> availableFieldDispNames = new ArrayList<String>();
				for(String fieldName:availableFieldNames){
					availableFieldDispNames.add((String)((Record) availableFields.getAttribute(fieldName)).getAttribute(SDPODJsonKeys.display_name.toString()));
				}
				// Walks down from addFieldsFrom through child types, sending one attribute request
				// per type that has new fields.
				while(addFieldsFrom!=null){
					Collection<CITypeAttribute> apmAttributes = addFieldsFrom.getCiTypeAttrComposite().getCITypeAttributes();
					long typeIdToSaveTemplate = 0L;
					CITypeAttributeComposite tempComp = null;
					for(CITypeAttribute attr:apmAttributes){
						if(availableFieldNames.contains(attr.getHdFieldName())){
							logger.log(Level.INFO, "Field already exist: "+attr.getHdFieldName());
							continue;
						}
						if(tempComp == null){
							tempComp = new CITypeAttributeComposite(addFieldsFrom.getCiType()); 
						}
						// A new field whose display name is already taken gets a suffix, e.g.
						// Memory becomes Memory from APM.
						if(availableFieldDispNames.contains(attr.getAttributeName())){
							attr.setAttributeName(attr.getAttributeName()+" from APM");
						}
						tempComp.addCITypeAttribute(attr);
					}
					// Taken before sending, so attributes moved to the child below are picked up
					// in its pass.
					currentType = addFieldsFrom.getChildCIType();
					if(tempComp != null){
						HelpDeskResponse attrResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(tempComp));
						if(attrResponse.getStatusCode() == 200 || attrResponse.getStatusCode() == 400){
							List<Record> recordList;
							Object responseStatusObj = attrResponse.getRecords().get(0).getAttribute("response_status");
							// response_status may be a single record or a list. Both become a
							// list, and anything else becomes empty, so nothing is matched.
							if(responseStatusObj instanceof List){
								recordList = (List<Record>) responseStatusObj;
							}
							else if(responseStatusObj instanceof Record){
								recordList = new ArrayList<Record>();
								recordList.add((Record) responseStatusObj);
							}
							else
							{
								recordList = new ArrayList<Record>();
							}
							// Statuses are matched to the sent attributes by position, in the
							// composite's iteration order.
							Iterator<CITypeAttribute> attrIterator = tempComp.getCITypeAttributes().iterator();
							for(Record record:recordList){
								CITypeAttribute attr = attrIterator.next();
								if(SDPODResponseValues.success.toString().equalsIgnoreCase((String)record.getAttribute("status"))){
									logger.log(Level.INFO, "Created the field: "+attr.getHdFieldName());
									// Only the first successful field reads the sub_module id from
									// udf_fields; a nonzero id means a template must be saved.
									if(typeIdToSaveTemplate == 0L){
										Object udfFieldsObj = attrResponse.getRecords().get(0).getAttribute(SDPODUdfKeys.udf_fields.toString());
										Record udfFieldsRec = null;
										if(udfFieldsObj instanceof Record)
										{
											udfFieldsRec = (Record)udfFieldsObj;
										}
										else
										{
											udfFieldsRec = ((List<Record>)udfFieldsObj).get(0);
										}
										Record subModule = (Record) udfFieldsRec.getAttribute(SDPODUdfKeys.sub_module.toString());
										typeIdToSaveTemplate = Long.parseLong(String.valueOf(subModule.getAttribute(SDPODJsonKeys.id.toString())));
									}
								}
								else{
									Object messages = record.getAttribute("messages");
									if(messages != null && messages instanceof List<?>){
										Record error = ((List<Record>) messages).get(0);
										// On error code 4008 the attribute is moved to the
										// immediate child type and retried in that type's pass;
										// with no child it is dropped without a log.
										if(4008 == (Integer)error.getAttribute("status_code")){
											if(addFieldsFrom.getChildCIType() != null){
												logger.log(Level.INFO, "Parallel CI type belongs to the same parent has the exact field, adding to next immediate child type, Attribute name: "+attr.getHdFieldName());
												addFieldsFrom.getChildCIType().addCITypeAttribute(attr);
											}
										}
									}
									else{
										logger.log(Level.WARNING, "Attribute not added, "+record.toString());
									}
								}
							}
						}
						else{
							logger.log(Level.SEVERE, "Couldn't add UDF Fields, Response: "+attrResponse.toString());
						}
						// Saved only if at least one field was created in this pass; the reply is
						// not checked.
						if(typeIdToSaveTemplate != 0L){
							addFieldsFrom.setAttribute("typeId", typeIdToSaveTemplate);
							addFieldsFrom.setOperation(HelpDeskConstants.CITypeOperation.saveTemplate);
							try {
								// Waits WAIT_TIME_IN_MILLIS before the template request; an
								// interrupt is only printed, and the request still goes out.
								Thread.sleep(WAIT_TIME_IN_MILLIS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(addFieldsFrom));
						}
					}
					addFieldsFrom = currentType;
				}
			}

		}
		return hdResponse;
	}
	
	
	/**
	 * Creates toAdd and then each child in turn, setting inherits to the id of the parent found in
	 * hdData, which is fetched first when null (a non-200 reply to that is returned). Stops at the
	 * first non-201 reply and returns it; otherwise returns the last creation reply.
	 */
	public HelpDeskResponse addConfigurationItemType(ConfigurationItemType ciType, Map<String, Record> hdData) {
		
		HelpDeskResponse hdResponse = null;
		if(hdData == null)
		{
			ciType.setOperation(HelpDeskConstants.CITypeOperation.checkAvailability);
			HelpDeskResponse availableParents = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciType));
			if(availableParents.getStatusCode() == 200){

				hdData = (Map<String, Record>) availableParents.getRecords().get(0).getAttribute("nameToRecordMap");
			}
			else{
				return availableParents;
			}
		}
		ConfigurationItemType toAdd = ciType;
		while( toAdd != null){
			// The parent must already be in hdData. Each created type is added below, so its child
			// can find it. A type without a parent is sent without inherits.
			if(toAdd.getParentCIType() != null){
				// Records added below carry the reply from creation, so a parent created in an
				// earlier pass is found here with its id.
				Record parentRecord = hdData.get(toAdd.getParentCIType().getCiType());
				toAdd.getCiTypeFields().put(SDPCloudCITypeField.inherits, (String) parentRecord.getAttribute("id"));
			}
			toAdd.setOperation(HelpDeskConstants.CITypeOperation.add);
			hdResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(toAdd));
			if(hdResponse.getStatusCode() == 201)
			{
				Record resp = hdResponse.getRecords().get(0);
				// Stores the plural name from the reply on the type, and its record under the type
				// name in hdData. When the caller passed its own map, that map receives the record
				// too.
				toAdd.getCiTypeFields().put(SDPCloudCITypeField.api_plural_name, (String) resp.getAttribute(SDPCloudCITypeField.api_plural_name.toString()));
				hdData.put(toAdd.getCiType(), resp);
				toAdd = toAdd.getChildCIType();
				
				try {
					// Pauses between creations; an interrupt is printed and creation continues.
					Thread.sleep(WAIT_TIME_IN_MILLIS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else{
				break;
			}
		}
		return hdResponse;
	}

	@Override
	public ConfigurationItemType getConfigurationItemTypeDetailsFromHD(
			ConfigurationItemType ciType) {
		return null;
	}

	
}
