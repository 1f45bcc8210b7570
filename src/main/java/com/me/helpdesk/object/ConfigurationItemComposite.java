/*
 * Groups CIs that share one type and one operation so they go to the help desk in one request. add
 * keeps the group uniform by rejecting any CI whose type or operation differs; the list is read
 * back through getCis and counted by getSize.
 */
package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;

import java.util.ArrayList;
import java.util.List;

/**
 * CIs of one type that go to the help desk in one operation.
 */
public class ConfigurationItemComposite extends Attributes {

	private String ciType;
	private HelpDeskConstants.Operation operation;
	private List<ConfigurationItem> cis = new ArrayList<ConfigurationItem>();

	public ConfigurationItemComposite(String ciType, HelpDeskConstants.Operation operation) {
		this.ciType = ciType;
		this.operation = operation;
	}

	/**
	 * @throws HelpDeskException when the CI's type or operation is not the composite's
	 */
	public void add(ConfigurationItem ci) throws HelpDeskException {
		// Example: a Server/add composite rejects a Server/update CI. ciType.equals throws
		// NullPointerException when the composite was built with a null type; operations are enum
		// values, so != compares them.
		if (!ciType.equals(ci.getCiType()) || operation != ci.getOperation()) {
			throw new HelpDeskException("CI " + ci.getCiName() + " of type " + ci.getCiType() + " and operation " + ci.getOperation()
					+ " does not belong to the composite of type " + ciType + " and operation " + operation);
		}
		cis.add(ci);
	}

	public List<ConfigurationItem> getCis() {
		return cis;
	}

	public String getCiType() {
		return ciType;
	}

	public HelpDeskConstants.Operation getOperation() {
		return operation;
	}

	/**
	 * Changing the operation does not recheck the CIs already held, whose own operation then
	 * differs from the composite's.
	 */
	public void setOperation(HelpDeskConstants.Operation operation) {
		this.operation = operation;
	}

	public int getSize() {
		return cis.size();
	}

	@Override
	public String toString() {
		return "ConfigurationItemComposite [ciType=" + ciType + ", operation=" + operation + ", cis=" + cis + super.toString() + "]";
	}
}
