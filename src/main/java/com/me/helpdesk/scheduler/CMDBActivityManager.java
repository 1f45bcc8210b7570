package com.me.helpdesk.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the CMDB jobs by name: a job runs after its delay and then again each interval after the
 * previous run ends, until it is stopped. A run that throws is logged and the job goes on.
 */
public class CMDBActivityManager {

	private static Logger logger = Logger.getLogger("CMDB");

	private static final Map<String, ScheduledFuture<?>> JOBS = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "CMDBActivityManager");
		thread.setDaemon(true);
		return thread;
	});

	private CMDBActivityManager() {
	}

	/**
	 * Builds className through its (String jobName) constructor and schedules it under jobName.
	 * A class that cannot be built leaves nothing scheduled.
	 */
	public static synchronized void startJob(String jobName, String className, long initialDelay, long interval) throws Exception {
		final CMDBTimerTask task = (CMDBTimerTask) Class.forName(className).getConstructor(String.class).newInstance(jobName);
		JOBS.put(jobName, SCHEDULER.scheduleWithFixedDelay(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "CMDBActivityManager | Job " + task.getJobName() + " failed", e);
			}
		}, initialDelay, interval, TimeUnit.MILLISECONDS));
		logger.log(Level.INFO, "CMDBActivityManager | Job {0} scheduled", jobName);
	}

	/**
	 * Stops further runs of the job; a run in progress, such as the job stopping itself, ends
	 * normally.
	 */
	public static synchronized void stopJob(String jobName) {
		ScheduledFuture<?> future = JOBS.remove(jobName);
		if (future != null) {
			future.cancel(false);
			logger.log(Level.INFO, "CMDBActivityManager | Job {0} stopped", jobName);
		}
	}

	public static boolean isJobScheduled(String jobName) {
		return JOBS.containsKey(jobName);
	}
}
