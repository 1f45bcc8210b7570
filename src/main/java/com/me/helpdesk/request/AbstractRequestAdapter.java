/*
 * Subclasses pass the fixed parts of a request to a constructor and supply only getInputData and
 * getMethod, which HelpDeskRequest declares and this class leaves abstract. Credentials come
 * either as a technician key or as a user name and password, and the other is left null.
 */
package com.me.helpdesk.request;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.Attributes;

/**
 * Base of the request adapters: keeps the path, module, operation and format, and the key (or
 * user name and password) the request is sent with. toString leaves the key and password out.
 */
public abstract class AbstractRequestAdapter extends Attributes implements HelpDeskRequest {

	/**
	 * Protected, unlike the other fields, so subclasses can read or reassign the path directly.
	 */
	protected String urlPath;
	private HelpDeskConstants.Modules module;
	private String operation;
	private String format;
	private String technKey;
	private String userName;
	private String password;

	public AbstractRequestAdapter(String urlPath, HelpDeskConstants.Modules module, String operation, String format, String technKey) {
		this.urlPath = urlPath;
		this.module = module;
		this.operation = operation;
		this.format = format;
		this.technKey = technKey;
	}

	public AbstractRequestAdapter(String urlPath, HelpDeskConstants.Modules module, String operation, String format, String userName, String password) {
		// Chains with a null key, so a request built with user name and password returns null from
		// getTechnKey.
		this(urlPath, module, operation, format, null);
		this.userName = userName;
		this.password = password;
	}

	@Override
	public String getUrlPath() {
		return urlPath;
	}

	@Override
	public HelpDeskConstants.Modules getModule() {
		return module;
	}

	@Override
	public String getOperation() {
		return operation;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public String getTechnKey() {
		return technKey;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		// getUrlPath, getOperation and getMethod are called through overridable methods, so a
		// subclass's versions show here.
		return getClass().getSimpleName() + " [urlPath=" + getUrlPath() + ", module=" + module + ", operation=" + getOperation() + ", format=" + format
				+ ", method=" + getMethod() + "]";
	}
}
