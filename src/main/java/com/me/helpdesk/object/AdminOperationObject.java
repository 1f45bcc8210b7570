package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants;

/**
 * A look-up of the help desk's admin data (priorities, categories, technicians, ...); its
 * attributes carry the look-up's arguments, such as CATEGORYID or start_index.
 */
public class AdminOperationObject extends Attributes {

	private HelpDeskConstants.AdminOperation adminOperation;

	public AdminOperationObject(HelpDeskConstants.AdminOperation adminOperation) {
		this.adminOperation = adminOperation;
	}

	public HelpDeskConstants.AdminOperation getAdminOperation() {
		return adminOperation;
	}

	@Override
	public String toString() {
		return "AdminOperationObject [adminOperation=" + adminOperation + super.toString() + "]";
	}
}
