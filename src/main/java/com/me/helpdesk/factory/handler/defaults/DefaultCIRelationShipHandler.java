/*
 * Sends CI relationship add and delete requests to the help desk and mirrors each accepted result
 * into local CMDB rows through the factory's ConsoleCMDBDAO. Both operations read the
 * isSdpIntegV3CMDB flag from the mediator's additional map. That flag chooses between V3 status
 * codes (2000, 4000) and legacy ones (200, duplicate, 3018, 3021). Requests are built by the
 * factory's RequestObjGenerator and sent by its RequestHandler, using the hdFactory handed to
 * AbstractHelpDeskHandler by the constructor. Adding sends one request per related CI, while
 * deleting sends a single request for the whole relationship.
 */
package com.me.helpdesk.factory.handler.defaults;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.handler.interfaces.CIRelationShipHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HDNotConnectedAdapter;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultCIRelationShipHandler extends AbstractHelpDeskHandler implements CIRelationShipHandler {

    private static final Logger LOGGER = Logger.getLogger("CMDB");

    @Override
    public HelpDeskResponse addCIRelationShip(CIRelationShip ciRelationShip) {
        HelpDeskResponse helpDeskResponse = new HDNotConnectedAdapter(HelpDeskConstants.Modules.CI_RELATIONSHIP, HelpDeskConstants.Operation.add.toString());

        boolean isCmdbV3 = false;
        try {
            // A missing key yields null, which equalsIgnoreCase treats as false, so both a missing
            // flag and a failed lookup fall back to the legacy status codes.
            isCmdbV3 = "true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk()
                    .getHelpDeskFactory()
                    .getMediator()
                    .getAdditionalMap()
                    .get("isSdpIntegV3CMDB"));
        } catch (HelpDeskException e) {
            LOGGER.log(Level.WARNING, "Error while checking isSdpIntegV3CMDB", e);
        }
        for (RelatedCIs relCIs : ciRelationShip.getRelatedCIsMap().values()) {
            String ciType = relCIs.getCiType();
            for (Map.Entry<String, Map<String, String>> entry : relCIs.getRelatedCIs().entrySet()) {
                try {
                    // A copy that holds only this entry and keeps the original CI type, so the
                    // generated request carries a single related CI.
                    RelatedCIs singleRelCIs = new RelatedCIs(ciType);
                    singleRelCIs.addRelatedCI(entry.getKey(), entry.getValue());

                    CIRelationShip ciRel = new CIRelationShip(ciRelationShip.getToCI(), ciRelationShip.getRelationShiptype(), ciRelationShip.getOperation());

                    ciRel.setRelatedCIs(singleRelCIs.getCiType(), singleRelCIs);

                    LOGGER.log(Level.FINE, "add CI relationship {0}", ciRelationShip);
                    helpDeskResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciRel));

                    String sourceCI = null;
                    String destinationCI = null;
                    boolean isUpdate = false;
                    String relationshipId = null;
                    boolean isValidResponse = false;

                    // V3 reports success as 2000 and returns the stored relationship as the first
                    // record. Any other V3 code leaves isValidResponse false, and nothing is
                    // written locally.
                    if (isCmdbV3 && helpDeskResponse.getStatusCode() == 2000) {
                        isValidResponse = true;
                        Record record = helpDeskResponse.getRecords().get(0);

                        relationshipId = String.valueOf(record.getAttribute("id"));
                        // A null message is read as a newly created relationship whose ends come
                        // from the record. A non-null message is taken as an existing
                        // relationship, so its ends come from the request and the row is updated.
                        if (helpDeskResponse.getMessage() == null) {
                            sourceCI = record.getAttribute("source_instance_id").toString();
                            destinationCI = record.getAttribute("destination_instance_id").toString();
                        } else {
                            isUpdate = true;
                            destinationCI = ciRelationShip.getCiID();
                            if (entry.getValue() != null && entry.getValue().get("CIID") != null) {
                                sourceCI = entry.getValue().get("CIID");
                            }
                        }
                    } else if (!isCmdbV3) {

                        // Legacy success is 200; DUPLICATE_RECORD is also accepted and marks the
                        // row for update. Legacy responses carry no relationship id, so
                        // relationshipId stays null.
                        isValidResponse = (helpDeskResponse.getStatusCode() == 200 || helpDeskResponse.getStatusCode() == HelpDeskConstants.DUPLICATE_RECORD);
                        isUpdate = (helpDeskResponse.getStatusCode() == HelpDeskConstants.DUPLICATE_RECORD);
                        destinationCI = ciRelationShip.getCiID();
                        // If the entry has no CIID, sourceCI stays null and is passed to the DAO
                        // as is.
                        if (entry.getValue() != null && entry.getValue().get("CIID") != null) {
                            sourceCI = entry.getValue().get("CIID");
                        }
                    }

                    if (isValidResponse) {
                        hdFactory.getConsoleCMDBDAO().addOrUpdateRelationship(sourceCI, destinationCI, relationshipId, ciRelationShip.getRelationShiptype(), isUpdate);
                    }

                    // short pause between consecutive relationship requests
                    Thread.sleep(HelpDeskConstants.CMDB_RELATIONSHIP_API_WAIT_TIME);


                } catch (Exception e) {
                    // Any failure for this entry, including an interrupt during the pause, is
                    // logged, and the loop moves on to the next related CI; helpDeskResponse keeps
                    // whatever was last assigned to it.
                    LOGGER.log(Level.WARNING, "Error while adding CI relationship {0} with related CI {1}: {2}", new Object[]{ciRelationShip, entry.getValue(), e});
                }

            }
        }
        return helpDeskResponse;

    }

    public DefaultCIRelationShipHandler(HandlerConf ciHConf, HelpDeskFactory hdFactory) {
        super(ciHConf, hdFactory);
    }

    /**
     * Local rows are removed only after the help desk's reply to the single request is known.
     */
    @Override
    public HelpDeskResponse deleteCIRelationShip(CIRelationShip ciRelationShip) {
        boolean deleteRelationshipReferenceInDB;
        LOGGER.log(Level.FINE, "delete CI relationship {0}", ciRelationShip);
        boolean isCmdbV3 = false;
        try {
            isCmdbV3 = "true".equalsIgnoreCase(HelpDeskConfParser.getHelpDesk()
                    .getHelpDeskFactory()
                    .getMediator()
                    .getAdditionalMap()
                    .get("isSdpIntegV3CMDB"));
        } catch (HelpDeskException e) {
            LOGGER.log(Level.WARNING, "Error while checking isSdpIntegV3CMDB", e);
        }
        // Sent first, because its status code decides whether the local references are removed.
        HelpDeskResponse helpDeskResponse = hdFactory.getRequestHandler().sendRequest(hdFactory.getReqObjGenerator().getHDRequest(ciRelationShip));
        String destinationCI = ciRelationShip.getCiID();
        // Filled regardless of the response, so one list drives every local delete; a related CI
        // without a CIID adds null.
        List<String> sourceCIs = new ArrayList<String>();
        if (ciRelationShip.getRelatedCIsMap() != null && !ciRelationShip.getRelatedCIsMap().isEmpty()) {
            for (RelatedCIs relCIs : ciRelationShip.getRelatedCIsMap().values()) {
                if (relCIs.getRelatedCIs() != null && !relCIs.getRelatedCIs().isEmpty()) {
                    for (Map.Entry<String, Map<String, String>> entry : relCIs.getRelatedCIs().entrySet()) {
                        // Each related CI's row, stored as add stores it: the related CI as the
                        // source, this CI as the destination.
                        sourceCIs.add(entry.getValue().get("CIID"));
                    }
                }
            }
        }
        // V3 accepts 2000, or 4000 with exactly that message compared case-insensitively. Legacy
        // accepts 200, 3018 and 3021. Any other code keeps the local rows.
        deleteRelationshipReferenceInDB = isCmdbV3 ? ((helpDeskResponse.getStatusCode() == 2000) || ((helpDeskResponse.getStatusCode() == 4000) && "No relationship is defined for the devices".equalsIgnoreCase(helpDeskResponse.getMessage()))) : ((helpDeskResponse.getStatusCode() == 200) || (helpDeskResponse.getStatusCode() == 3018) || (helpDeskResponse.getStatusCode() == 3021));

        // Runs one DAO delete per collected source CI. On any rejected code no local row is
        // touched, and the help desk response is returned either way.
        if (deleteRelationshipReferenceInDB) {
            for (String sourceCI : sourceCIs) {
                hdFactory.getConsoleCMDBDAO().deleteRelationship(sourceCI, destinationCI);
            }
        }
        return helpDeskResponse;
    }

    @Override
    public Map<String, HelpDeskRequest> getCIRelationShipRequests(CIRelationShip ciRelationShip) {
        return null;
    }
}
