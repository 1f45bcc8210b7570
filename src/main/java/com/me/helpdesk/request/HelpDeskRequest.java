package com.me.helpdesk.request;

import com.me.helpdesk.constants.HelpDeskConstants;

/**
 * One request to the help desk: where it goes, what it does and what it sends.
 */
public interface HelpDeskRequest {

	public String getUrlPath();

	public HelpDeskConstants.Modules getModule();

	public String getOperation();

	public String getFormat();

	public String getTechnKey();

	/**
	 * @return the body to send; for a multipart request, the path of the file to upload
	 */
	public String getInputData();

	public HelpDeskConstants.Method getMethod();
}
