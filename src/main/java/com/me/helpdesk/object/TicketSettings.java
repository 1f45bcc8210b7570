package com.me.helpdesk.object;

/**
 * Settings for ticket raising, handed out by the mediator. No setting is read yet.
 */
public class TicketSettings {

}
