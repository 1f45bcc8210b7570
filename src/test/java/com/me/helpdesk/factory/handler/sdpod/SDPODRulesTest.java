/*
 * Checks three SDPOD rules against a shared HelpDeskStandIn server. First, a CI whose name the
 * server already has, even in another case, is stored as name_resourceId. Second, a 404 that
 * carries the server's failure body keeps the help desk up, while a bare 404 marks it down and
 * schedules SDPODMonitorTask. Third, refused ticket adds carry the server's code and message. CIs
 * are built with SDPODJobsTest.cis, and admin look-ups use the same generate-then-send path as the
 * other tests. One test swaps the factory for a copied conf, and the next test's load replaces it
 * again.
 */
package com.me.helpdesk.factory.handler.sdpod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cmdb.ConsoleMediator;
import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.conf.SDPODConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.sdpod.SDPODTicketRecordParser;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the SDPOD jobs rest on: how CIs are matched to the help desk's, which failures mark
 * the help desk down, and how refused calls read.
 */
class SDPODRulesTest {

	static HelpDeskStandIn standIn;
	HelpDeskFactory factory;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = HelpDesks.startStandIn();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	@BeforeEach
	void load() throws Exception {
		factory = HelpDesks.load("example/conf/sdpod.xml").getHelpDeskFactory();
	}

	@Test
	void aCIWhoseNameTheHelpDeskHasIsAddedUnderItsResourceIdUnlessThatNameIsThereToo() throws Exception {
		// db01 with resource id 7 is new, so it is added and answers 201.
		assertEquals(201, factory.getCIHandler().addCIComposite(SDPODJobsTest.cis("ci_server", "db01", 7L)).getStatusCode());
		// DB01 differs from db01 only in case and brings resource id 8. The name counts as taken,
		// so the CI is added as DB01_8: the name, an underscore, then the resource id.
		HelpDeskResponse renamed = factory.getCIHandler().addCIComposite(SDPODJobsTest.cis("ci_server", "DB01", 8L));
		assertEquals(201, renamed.getStatusCode());
		assertEquals("DB01_8", ci(renamed).getAttribute("name"));
		// db01 with resource id 8 maps to db01_8, which matches DB01_8 regardless of case. So this
		// add updates that CI (200) and keeps its id.
		HelpDeskResponse updated = factory.getCIHandler().addCIComposite(SDPODJobsTest.cis("ci_server", "db01", 8L));
		assertEquals(200, updated.getStatusCode());
		assertEquals(ci(renamed).getAttribute("id"), ci(updated).getAttribute("id"));
		// the program keeps the CI's id: the update keeps the name with the resource id
		ConfigurationItemComposite linked = SDPODJobsTest.cis("ci_server", "DB01", 8L);
		// CIID links the composite to the known CI. The name sent is DB01, but the stored name
		// stays DB01_8.
		linked.getCis().get(0).setAttribute("CIID", Long.valueOf((String) ci(renamed).getAttribute("id")));
		HelpDeskResponse kept = factory.getCIHandler().addCIComposite(linked);
		assertEquals(200, kept.getStatusCode());
		assertEquals("DB01_8", ci(kept).getAttribute("name"));
	}

	/**
	 * The first record holds the CI under the type name ci_server.
	 */
	static Record ci(HelpDeskResponse response) {
		return (Record) response.getRecords().get(0).getAttribute("ci_server");
	}

	@Test
	void a404WithTheHelpDesksFailureKeepsItUpButAnyOther404MarksItDown() throws Exception {
		// Template 77 does not exist on the server. Its reply body starts with the server's
		// response_status and code 4000, and the help desk stays up.
		AdminOperationObject noSuchTemplate = new AdminOperationObject(AdminOperation.template);
		noSuchTemplate.setAttribute("REQUEST_TEMPLATE_ID", "77");
		assertTrue(admin(noSuchTemplate).getResponseBody().startsWith("{\"response_status\":{\"status_code\":4000"));
		assertTrue(ConsoleMediator.isHDUp());
		// The next call still gets a body, so it was sent and the help desk was not marked down.
		assertNotNull(admin(new AdminOperationObject(AdminOperation.priority)).getResponseBody());

		// Writes a copy of the conf with /elsewhere after the port, so calls get a 404 without the
		// server's failure body. If the conf lacks the exact text being replaced, the copy is
		// unchanged and the asserts below fail.
		Path conf = Paths.get("target", "sdpod-elsewhere.xml");
		Files.write(conf, new String(Files.readAllBytes(Paths.get("example/conf/sdpod.xml")), "UTF-8")
				.replace(":${standin.port:8085}\"", ":${standin.port:8085}/elsewhere\"").getBytes("UTF-8"));
		// The factory field now uses the copy for the rest of this test.
		factory = HelpDesks.load(conf.toString()).getHelpDeskFactory();
		try {
			assertEquals(404, admin(new AdminOperationObject(AdminOperation.priority)).getStatusCode());
			assertFalse(ConsoleMediator.isHDUp());
			assertTrue(CMDBActivityManager.isJobScheduled("SDPODMonitorTask"));
			assertNull(admin(new AdminOperationObject(AdminOperation.priority)).getResponseBody(), "not sent while down");
		} finally {
			// Stops the monitor job that the outage scheduled, even when an assertion fails.
			CMDBActivityManager.stopJob("SDPODMonitorTask");
		}
	}

	@Test
	void aRefusedTicketCarriesTheHelpDesksCodeAndMessageAndLeavesItUp() throws Exception {
		// A ticket with no subject is refused with 4012 and the server's message about mandatory
		// fields.
		HelpDeskResponse noSubject = factory.getTicketHandler().addTicket(new Ticket(TicketOperation.ADD_REQUEST));
		assertEquals(4012, noSubject.getStatusCode());
		assertTrue(noSubject.getMessage().startsWith("The following field(s) are mandatory to create a ticket: subject."));
		Ticket badPriority = new Ticket(TicketOperation.ADD_REQUEST);
		badPriority.setSubject("CPU high");
		// Priority 9 is refused as an invalid value with 4001.
		badPriority.setPriority("9");
		HelpDeskResponse invalid = factory.getTicketHandler().addTicket(badPriority);
		assertEquals(4001, invalid.getStatusCode());
		assertTrue(invalid.getMessage().startsWith("The field(s) priority contain invalid values"));
		// badPriority is sent again with a wrong key. The answer is 4002 UNAUTHORISED, not 4001,
		// so the key is checked before the fields.
		System.setProperty("standin.key", "wrong-key");
		try {
			HelpDeskResponse refused = factory.getTicketHandler().addTicket(badPriority);
			assertEquals(4002, refused.getStatusCode());
			assertEquals("UNAUTHORISED", refused.getMessage());
		} finally {
			System.clearProperty("standin.key");
		}
		// None of the three refusals marked the help desk down.
		assertTrue(ConsoleMediator.isHDUp());
		// The body has a failure status but no status_code in its messages. The parser still gives
		// one record, with status Failure and status code 404.
		SDPODTicketRecordParser noCode = new SDPODTicketRecordParser("add", new JSONObject(
				"{\"response_status\":{\"status_code\":4000,\"status\":\"failed\",\"messages\":[{\"type\":\"failed\",\"message\":\"Internal error\"}]}}"));
		assertEquals(1, noCode.getRecords().size(), "a failure without its code is still read");
		assertEquals("Failure", noCode.getStatus());
		assertEquals(404, noCode.getStatusCode());
	}

	@Test
	void eachHostHasItsOwnFqdn() throws Exception {
		// getFqdnHostName is compared with InetAddress's canonical name for a host name and for an
		// IPv6 literal, so each host gets its own result.
		SDPODConnectionSettings settings = new SDPODConnectionSettings();
		assertEquals(InetAddress.getByName("localhost").getCanonicalHostName(), settings.getFqdnHostName("localhost"));
		assertEquals(InetAddress.getByName("::1").getCanonicalHostName(), settings.getFqdnHostName("::1"));
	}

	HelpDeskResponse admin(AdminOperationObject adminOperation) {
		return factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(adminOperation));
	}
}
