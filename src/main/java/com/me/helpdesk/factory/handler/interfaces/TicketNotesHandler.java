/*
 * Marker for handlers of ticket notes, declaring no methods of its own.
 */
package com.me.helpdesk.factory.handler.interfaces;

public interface TicketNotesHandler extends HelpDeskHandler {

}
