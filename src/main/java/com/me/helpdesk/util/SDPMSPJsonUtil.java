package com.me.helpdesk.util;

/**
 * Turns the MSP desk's v3 JSON responses into Records: the v3 replies have the SDPOD shape, so
 * SDPODJsonUtil's readers serve them.
 */
public class SDPMSPJsonUtil extends SDPODJsonUtil {

}
