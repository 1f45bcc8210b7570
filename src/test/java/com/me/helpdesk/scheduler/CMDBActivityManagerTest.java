/*
 * Schedules CMDBTimerTask subclasses through CMDBActivityManager by class name. It checks that an
 * exception in one run does not cancel the job and that a task can unschedule itself through
 * stopJob. It also checks that a class name that cannot be found throws and leaves nothing
 * scheduled.
 */
package com.me.helpdesk.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CMDBActivityManagerTest {

	/**
	 * Static because the manager builds FlakyTask itself from its class name, so the task can
	 * reach the latch only through a shared field. The test sets it before starting the job.
	 */
	static CountDownLatch runs;

	/** Throws on its first run, stops itself on its third. */
	public static class FlakyTask extends CMDBTimerTask {
		private int count = 0;

		public FlakyTask(String jobName) {
			super(jobName);
		}

		@Override
		public void run() {
			count++;
			runs.countDown();
			if (count == 1) {
				throw new IllegalStateException("first run fails");
			}
			if (count == 3) {
				CMDBActivityManager.stopJob(getJobName());
			}
		}
	}

	@Test
	void aJobRunsAgainAfterAFailingRunUntilItStopsItself() throws Exception {
		// Counts three runs: the failing first one and two more, the last of which stops the job.
		runs = new CountDownLatch(3);
		CMDBActivityManager.startJob("flaky", FlakyTask.class.getName(), 10L, 10L);
		assertTrue(CMDBActivityManager.isJobScheduled("flaky"));
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		// The latch opens before the third run calls stopJob, so this pause gives that call time
		// to finish before the check.
		Thread.sleep(100);
		assertFalse(CMDBActivityManager.isJobScheduled("flaky"));
	}

	@Test
	void aClassThatCannotBeBuiltLeavesNothingScheduled() {
		assertThrows(ClassNotFoundException.class, () -> CMDBActivityManager.startJob("missing", "com.me.helpdesk.scheduler.NoSuchTask", 10L, 10L));
		assertFalse(CMDBActivityManager.isJobScheduled("missing"));
	}
}
