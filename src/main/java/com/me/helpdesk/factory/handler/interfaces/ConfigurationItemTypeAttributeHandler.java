/*
 * Marker for handlers of CI type attributes, declaring no methods of its own.
 */
package com.me.helpdesk.factory.handler.interfaces;

public interface ConfigurationItemTypeAttributeHandler extends HelpDeskHandler {

}
