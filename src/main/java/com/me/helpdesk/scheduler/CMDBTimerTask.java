package com.me.helpdesk.scheduler;

import java.util.TimerTask;

/**
 * A job that CMDBActivityManager runs under a name; the subclass's (String jobName) constructor
 * receives the name it was started with.
 */
public abstract class CMDBTimerTask extends TimerTask {

	protected String jobName;

	public CMDBTimerTask(String jobName) {
		this.jobName = jobName;
	}

	public String getJobName() {
		return jobName;
	}
}
