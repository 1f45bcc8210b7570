/*
 * One parameterized test runs the same outage for the sdpod and sdpmspcloud confs. Each run starts
 * a server, loads the conf, then stops the server so the next call fails and marks the help desk
 * down. It then restarts the server on the same port, waits for SDPODMonitorTask to leave the
 * schedule, and checks that calls work again. ConsoleMediator.isHDUp and CMDBActivityManager's job
 * table are static, so the finally block stops the job to keep it from running into later tests.
 */
package com.me.helpdesk.factory.handler.sdpod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cmdb.ConsoleMediator;
import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Outage recovery of the SDPOD and MSP cloud flavours: a call to a help desk that is down marks
 * it down and starts SDPODMonitorTask (first run after 5 s), which marks it up once it answers.
 */
class SDPODOutageTest {

	@ParameterizedTest
	@ValueSource(strings = { "example/conf/sdpod.xml", "example/conf/sdpmspcloud.xml" })
	void aHelpDeskThatIsDownIsProbedUntilItAnswersAndThenUsedAgain(String conf) throws Exception {
		// Each run starts its own server and stops it before any call, so the first call meets a
		// closed port.
		HelpDeskStandIn standIn = HelpDesks.startStandIn();
		HelpDeskFactory factory = HelpDesks.load(conf).getHelpDeskFactory();
		standIn.stop();
		try {
			// The failed call reads as status 404.
			assertEquals(404, priorities(factory).getStatusCode());
			assertFalse(ConsoleMediator.isHDUp());
			assertTrue(CMDBActivityManager.isJobScheduled("SDPODMonitorTask"));
			// While the help desk is marked down the call is not sent, so the response has no
			// body.
			assertNull(priorities(factory).getResponseBody(), "not sent while down");
			// Restarted on the old port, because the loaded conf still points there.
			standIn = new HelpDeskStandIn(standIn.getPort()).start();
			// Polls every 100 ms, at most 150 times (about 15 s), for the monitor job to leave the
			// schedule.
			for (int i = 0; i < 150 && CMDBActivityManager.isJobScheduled("SDPODMonitorTask"); i++) {
				Thread.sleep(100);
			}
			assertFalse(CMDBActivityManager.isJobScheduled("SDPODMonitorTask"));
			assertTrue(ConsoleMediator.isHDUp());
			List<Record> rows = (List<Record>) priorities(factory).getRecords().get(0).getAttribute("priority");
			assertEquals("High", rows.get(0).getAttribute("name"));
		} finally {
			// Runs even when an assertion fails, so no monitor job is left running. By this point
			// standIn refers to the restarted server if the test got that far.
			CMDBActivityManager.stopJob("SDPODMonitorTask");
			standIn.stop();
		}
	}

	static HelpDeskResponse priorities(HelpDeskFactory factory) {
		return factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(new AdminOperationObject(AdminOperation.priority)));
	}
}
