/*
 * Marker for handlers of admin look-ups, declaring no methods of its own.
 */
package com.me.helpdesk.factory.handler.interfaces;

public interface AdminOperationsHandler extends HelpDeskHandler {

}
