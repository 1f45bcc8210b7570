package com.me.helpdesk.factory.handler.mspdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cmdb.ConsoleMediator;
import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.mspdesk.MspDeskTicketJsonRecordParser;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The MSP desk jobs through example/conf/mspdesk.xml against the stand-in help desk.
 */
class MspDeskJobsTest {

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
		// Reloading before each test stops a down state left by an earlier test from reaching this
		// one.
		factory = HelpDesks.load("example/conf/mspdesk.xml").getHelpDeskFactory();
	}

	@Test
	void ticketsAreAddedUpdatedClosedReadAndDeleted() throws Exception {
		// A ticket with no subject must come back with code 4012 and status Failure.
		HelpDeskResponse noSubject = factory.getTicketHandler().addTicket(new Ticket(TicketOperation.ADD_REQUEST));
		assertEquals(4012, noSubject.getStatusCode());
		assertEquals("Failure", noSubject.getStatus());
		Ticket ticket = new Ticket(TicketOperation.ADD_REQUEST);
		ticket.setSubject("CPU high");
		ticket.setAccount("21");
		HelpDeskResponse added = factory.getTicketHandler().addTicket(ticket);
		assertEquals(200, added.getStatusCode(), added.getResponseBody());
		assertNotNull(added.getCreatedDate());
		// Each later step works on this one ticket by its id, so the steps must run in this order.
		String id = (String) added.getRecords().get(0).getAttribute("id");
		Ticket update = new Ticket(TicketOperation.EDIT_REQUEST, id);
		update.setPriority("3");
		// Nested fields come back flattened under keys joined with '#', so priority "3" is read as
		// "priority#name", here "Low".
		assertEquals("Low", factory.getTicketHandler().updateTicket(update).getRecords().get(0).getAttribute("priority#name"));
		Ticket close = new Ticket(TicketOperation.CLOSE_REQUEST, id);
		close.setCloseComment("fixed");
		assertEquals("Closed", factory.getTicketHandler().closeTicket(close).getRecords().get(0).getAttribute("status#name"));
		Record read = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, id)).getRecords().get(0);
		// Account "21", set on the add, is read back by its name, "Acme".
		assertEquals("Acme", read.getAttribute("account#name"));
		assertEquals(200, factory.getTicketHandler().deleteTicket(new Ticket(TicketOperation.DELETE_REQUEST, id)).getStatusCode());
		// a deleted ticket's "Invalid URL" 404 leaves the help desk up
		assertEquals("UNABLE TO CONNECT", factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, id)).getMessage());
		assertTrue(ConsoleMediator.isHDUp());
	}

	@Test
	void v3AdminLookUpsReadTheHelpDesksRows() throws Exception {
		AdminOperationObject technicians = new AdminOperationObject(AdminOperation.technician);
		technicians.setAttribute("SUPPORTGROUPID", "5");
		HelpDeskResponse ofGroup = admin(technicians);
		// The v3 look-ups report the reply's own code, 2000, where the v1 site look-up below
		// reports 200.
		assertEquals(2000, ofGroup.getStatusCode());
		// A v3 list reply arrives as one record that holds its rows under the plural key; rows()
		// pulls that list out.
		assertEquals("Ann Admin", rows(ofGroup, "technicians").get(0).getAttribute("name"));
		AdminOperationObject subcategories = new AdminOperationObject(AdminOperation.subcategories);
		subcategories.setAttribute("CATEGORYID", "2");
		assertEquals("Database", rows(admin(subcategories), "subcategories").get(0).getAttribute("name"));
		AdminOperationObject template = new AdminOperationObject(AdminOperation.request_template);
		template.setAttribute("REQUEST_TEMPLATE_ID", "1");
		HelpDeskResponse read = admin(template);
		assertEquals(2000, read.getStatusCode());
		assertEquals("Default Request", read.getRecords().get(0).getAttribute("name"));
		assertTrue(admin(new AdminOperationObject(AdminOperation.udf_fields)).getRecords().get(0).getAttributes().containsKey("fields#udf_fields"));
	}

	@Test
	void v1AdminLookUpsReadAccountsSitesAndTechGroups() throws Exception {
		assertEquals(2, admin(new AdminOperationObject(AdminOperation.account)).getRecords().size());
		AdminOperationObject sites = new AdminOperationObject(AdminOperation.site);
		sites.setAttribute("ACCOUNTID", "Globex");
		HelpDeskResponse ofAccount = admin(sites);
		assertEquals(200, ofAccount.getStatusCode());
		assertEquals("Branch", ofAccount.getRecords().get(0).getAttribute("sitename"));
		AdminOperationObject groups = new AdminOperationObject(AdminOperation.techgroup);
		groups.setAttribute("ACCOUNTID", "Acme");
		groups.setAttribute("SITEID", "HQ");
		List<Record> rows = admin(groups).getRecords();
		assertEquals(1, rows.size());
		assertEquals("Network Team", rows.get(0).getAttribute("groupname"));
		// without an account the help desk answers 404 "Mandatory element 'accountname' not found", which leaves it up
		assertEquals("UNABLE TO CONNECT", admin(new AdminOperationObject(AdminOperation.techgroup)).getMessage());
		assertTrue(ConsoleMediator.isHDUp());
	}

	@Test
	void aRefusedKeyIsReportedOnBothAPIs() throws Exception {
		System.setProperty("standin.key", "wrong-key");
		try {
			HelpDeskResponse v3 = admin(new AdminOperationObject(AdminOperation.request_template));
			// A refused key shows up differently on each API: v3 gives 4002 "UNAUTHORISED", v1
			// gives 404 with the help desk's message.
			assertEquals(4002, v3.getStatusCode());
			assertEquals("UNAUTHORISED", v3.getMessage());
			HelpDeskResponse v1 = admin(new AdminOperationObject(AdminOperation.account));
			assertEquals(404, v1.getStatusCode());
			assertEquals("Invalid API key received", v1.getMessage());
		} finally {
			System.clearProperty("standin.key");
		}
	}

	@Test
	void aTicketFailureWithoutItsCodeIsStillReported() throws Exception {
		// Parsed straight from text, with no help desk involved: the failed response_status still
		// gives one record, status Failure and status code 404.
		MspDeskTicketJsonRecordParser noCode = new MspDeskTicketJsonRecordParser("add",
				"{\"response_status\":{\"status_code\":4000,\"status\":\"failed\",\"messages\":[{\"type\":\"failed\",\"message\":\"Internal error\"}]}}");
		assertEquals(1, noCode.getRecords().size(), "a failure without its code is still read");
		assertEquals("Failure", noCode.getStatus());
		assertEquals(404, noCode.getStatusCode());
	}

	@Test
	void aPlain404TakesTheHelpDeskDownUntilTheMonitorTaskFindsItUp() throws Exception {
		// the MSP desk has no /api/v3/priority
		admin(new AdminOperationObject(AdminOperation.priority));
		// Unlike the 404s that leave it up, this one marks the help desk down and starts the
		// monitor job.
		assertFalse(ConsoleMediator.isHDUp());
		assertTrue(CMDBActivityManager.isJobScheduled("SDPMSPMonitorTask"));
		// While the help desk is down, requests are answered "UNABLE TO CONNECT" without being
		// sent.
		assertEquals("UNABLE TO CONNECT", admin(new AdminOperationObject(AdminOperation.account)).getMessage());
		for (int i = 0; i < 150 && !ConsoleMediator.isHDUp(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ConsoleMediator.isHDUp());
		// The probe stopped its own job once it found the help desk up.
		assertFalse(CMDBActivityManager.isJobScheduled("SDPMSPMonitorTask"));
		assertEquals(200, admin(new AdminOperationObject(AdminOperation.account)).getStatusCode());
	}

	@Test
	void aRefusedConnectionTakesTheHelpDeskDown() throws Exception {
		standIn.stop();
		try {
			// A refused connection reports the exception's class name as the message.
			assertEquals("ConnectException", admin(new AdminOperationObject(AdminOperation.account)).getMessage());
			assertFalse(ConsoleMediator.isHDUp());
			assertEquals("UNABLE TO CONNECT", admin(new AdminOperationObject(AdminOperation.account)).getMessage(), "not sent while down");
		} finally {
			CMDBActivityManager.stopJob("SDPMSPMonitorTask");
			standIn = new HelpDeskStandIn(standIn.getPort()).start();
		}
	}

	HelpDeskResponse admin(AdminOperationObject adminOperation) {
		return factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(adminOperation));
	}

	/**
	 * The cast is unchecked; the attribute at key must hold a list of records.
	 */
	@SuppressWarnings("unchecked")
	static List<Record> rows(HelpDeskResponse response, String key) {
		return (List<Record>) response.getRecords().get(0).getAttribute(key);
	}
}
