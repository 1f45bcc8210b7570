package com.me.helpdesk.exception;

/**
 * Raised when a handler named in the conf cannot be loaded or built.
 */
public class HelpDeskHandlerException extends HelpDeskException {

	private static final long serialVersionUID = 1L;

	public HelpDeskHandlerException(String message) {
		super(message);
	}

	public HelpDeskHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
