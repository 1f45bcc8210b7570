package com.me.helpdesk.response.record;

import com.me.helpdesk.object.Attributes;

/**
 * One parsed entry of a help desk response, as named values; values may be nested Records or
 * lists of them.
 */
public class Record extends Attributes {

	private boolean success;

	public Record(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return "Record [success=" + success + super.toString() + "]";
	}
}
