/*
 * Picks the request adapter that turns each helpdesk object into a HelpDeskRequest for this
 * integration, passing the REST API key to every adapter. Configuration items and CI relationships
 * get the SDPV3 adapters only when the mediator's isSdpIntegV3CMDB value parses as true, and the
 * generic adapters otherwise. Tickets, admin operations and ticket notes always get their SDPV3
 * adapters.
 */
package com.me.helpdesk.factory.handler.sdpv3;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.handler.defaults.DefaultRequestObjGenerator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.CICompositeHDReqAdapter;
import com.me.helpdesk.request.CIRelationShipReqAdapter;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.request.sdpv3.SDPV3AdminOperationReqAdapter;
import com.me.helpdesk.request.sdpv3.SDPV3CIAdapter;
import com.me.helpdesk.request.sdpv3.SDPV3CIRelationShipReqAdapter;
import com.me.helpdesk.request.sdpv3.SDPV3TicketNotesReqAdapter;
import com.me.helpdesk.request.sdpv3.SDPV3TicketRequestAdapter;

public class SDPV3RequestObjectGenerator
        extends DefaultRequestObjGenerator {

    public SDPV3RequestObjectGenerator(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
        super(handlerConf, hdFactory);
    }

    @Override
    public HelpDeskRequest getHDRequest(ConfigurationItemComposite ciComposite) {
        boolean isV3CMDB = false;
        try {
            // Boolean.valueOf is true only for "true" in any case and false for null or any other
            // text; an exception from the lookup chain is printed and leaves the generic adapter
            // chosen.
            isV3CMDB = Boolean.valueOf(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegV3CMDB")).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isV3CMDB) {
            return new SDPV3CIAdapter(ciComposite, getRestAPIKey());
        }

        // Reached when the flag is false, missing or could not be read.
        return new CICompositeHDReqAdapter(ciComposite, getRestAPIKey());
    }

    @Override
    public HelpDeskRequest getHDRequest(Ticket ticket) {
        // Tickets take no flag check: the SDPV3 ticket adapter is used whatever the CMDB setting.
        return new SDPV3TicketRequestAdapter(ticket, getRestAPIKey());
    }

    @Override
    public HelpDeskRequest getHDRequest(CIRelationShip ciRelationShip) {
        boolean isV3CMDB = false;
        try {
            // Same rule as for configuration items, so both object types switch between SDPV3 and
            // generic adapters together.
            isV3CMDB = Boolean.valueOf(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().get("isSdpIntegV3CMDB")).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isV3CMDB) {
            return new SDPV3CIRelationShipReqAdapter(ciRelationShip, getRestAPIKey());
        }

        return new CIRelationShipReqAdapter(ciRelationShip, getRestAPIKey());
    }

    @Override
    public HelpDeskRequest getHDRequest(AdminOperationObject adminOpObject) {
        return new SDPV3AdminOperationReqAdapter(adminOpObject, getRestAPIKey());
    }

    @Override
    public HelpDeskRequest getHDRequest(TicketNotes ticketNotes) {
        return new SDPV3TicketNotesReqAdapter(ticketNotes, getRestAPIKey());
    }
}
