package com.me.helpdesk.factory.handler.interfaces;

/**
 * Marker for every handler that a HelpDeskFactory builds from the conf.
 */
public interface HelpDeskHandler {

}
