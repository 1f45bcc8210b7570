package com.me.helpdesk.exception;

/**
 * Raised when the help desk integration cannot build, send or parse what it was asked to.
 */
public class HelpDeskException extends Exception {

	private static final long serialVersionUID = 1L;

	public HelpDeskException(String message) {
		super(message);
	}

	public HelpDeskException(String message, Throwable cause) {
		super(message, cause);
	}
}
