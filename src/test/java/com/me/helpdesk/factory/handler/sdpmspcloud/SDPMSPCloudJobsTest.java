/*
 * Drives the ticket, admin look-up and CI handlers of a factory loaded from the sdpmspcloud conf
 * against one HelpDeskStandIn server that the whole class shares. The server is static and lives
 * for all tests, so rows it stores stay between tests, while the factory is loaded again before
 * each test. Admin look-ups go through admin, which builds a request from an AdminOperationObject
 * with the factory's request generator and sends it with the request handler. rows then reads the
 * list of records that a look-up returns under its key.
 */
package com.me.helpdesk.factory.handler.sdpmspcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.Operation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SDPMSPCloud jobs through example/conf/sdpmspcloud.xml against the stand-in help desk
 * (outage recovery: SDPODOutageTest).
 */
class SDPMSPCloudJobsTest {

	/**
	 * Shared by every test: startStandIn starts it once before the first test and stopStandIn
	 * stops it after the last.
	 */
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

	/**
	 * Runs before each test, so every test reads the conf again and uses the factory that load
	 * returns at that point.
	 */
	@BeforeEach
	void load() throws Exception {
		factory = HelpDesks.load("example/conf/sdpmspcloud.xml").getHelpDeskFactory();
	}

	@Test
	void ticketsOfACustomerAreAddedUpdatedClosedReadAndDeleted() throws Exception {
		// The ticket is tied to customer 21, and the read further down checks the customer name
		// the server gives that id.
		Ticket ticket = new Ticket(TicketOperation.ADD_REQUEST);
		ticket.setSubject("CPU high");
		ticket.setCustomer("21");
		HelpDeskResponse added = factory.getTicketHandler().addTicket(ticket);
		assertEquals(200, added.getStatusCode(), added.getResponseBody());
		// The id comes back as a String attribute of the first record, and every later request in
		// this test is built from it.
		String id = (String) added.getRecords().get(0).getAttribute("id");
		// Priority "3" is sent as an id, and the read below checks the name the server shows for
		// it.
		Ticket update = new Ticket(TicketOperation.EDIT_REQUEST, id);
		update.setPriority("3");
		assertEquals(200, factory.getTicketHandler().updateTicket(update).getStatusCode());
		Ticket close = new Ticket(TicketOperation.CLOSE_REQUEST, id);
		close.setCloseComment("Alarm cleared");
		assertEquals(200, factory.getTicketHandler().closeTicket(close).getStatusCode());
		// A single GET after the close checks the update and the close together.
		Record read = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, id)).getRecords().get(0);
		assertEquals("Acme", read.getAttribute("customer#name"));
		assertEquals("Low", read.getAttribute("priority#name"));
		assertEquals("Closed", read.getAttribute("status#name"));
		assertEquals(200, factory.getTicketHandler().deleteTicket(new Ticket(TicketOperation.DELETE_REQUEST, id)).getStatusCode());
		// A GET of the deleted id answers 4007 where it answered 200 before.
		assertEquals(4007, factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, id)).getStatusCode());
	}

	@Test
	void adminLookUpsListCustomersSitesAndPriorities() throws Exception {
		// admin passes null as CUSTOMERID for look-ups that take no customer, and two customer
		// rows come back.
		assertEquals(2, rows(admin(AdminOperation.customers, null), "customers").size());
		// Sites are scoped by customer id, and customer 21 has exactly one site.
		List<Record> sites = rows(admin(AdminOperation.sites, "21"), "sites");
		assertEquals(1, sites.size());
		assertEquals("Main Site", sites.get(0).getAttribute("name"));
		assertEquals("High", rows(admin(AdminOperation.priority, null), "priority").get(0).getAttribute("name"));
		// A customer id that is not a number, such as a name, makes admin throw
		// IllegalArgumentException, so no look-up result is returned.
		assertThrows(IllegalArgumentException.class, () -> admin(AdminOperation.sites, "Acme"), "ids in the path must be numbers");
		AdminOperationObject enable = new AdminOperationObject(AdminOperation.enable_integration);
		// An id with slashes and dot segments would change the request path, so getHDRequest
		// itself must throw before any request exists.
		enable.setAttribute("id", "1/../../requests");
		assertThrows(IllegalArgumentException.class, () -> factory.getReqObjGenerator().getHDRequest(enable), "so must the integration id");
	}

	@Test
	void ciSyncStoresTheCIUnderItsCustomer() throws Exception {
		// RESOURCEID is set as a Long and CUSTOMER_ID as a String, and the CI is expected under
		// customer 22, not the 21 used for tickets.
		ConfigurationItem ci = new ConfigurationItem("web21", "ci_server", Operation.add);
		ci.setAttribute("RESOURCEID", 21L);
		ci.setAttribute("CUSTOMER_ID", "22");
		ConfigurationItemComposite cis = new ConfigurationItemComposite("ci_server", Operation.add);
		cis.add(ci);
		HelpDeskResponse added = factory.getCIHandler().addCIComposite(cis);
		// A CI add answers 201, where ticket calls answer 200.
		assertEquals(201, added.getStatusCode(), added.getResponseBody());
		// The first record holds the stored CI under its type name, and the CI holds its customer
		// as a nested Record.
		Record stored = (Record) added.getRecords().get(0).getAttribute("ci_server");
		assertEquals("Globex", ((Record) stored.getAttribute("customer")).getAttribute("name"));
	}

	/**
	 * CUSTOMERID is set even when it is null, so look-ups without a customer pass null through to
	 * the generator.
	 */
	HelpDeskResponse admin(AdminOperation operation, String customerId) {
		AdminOperationObject adminOperation = new AdminOperationObject(operation);
		adminOperation.setAttribute("CUSTOMERID", customerId);
		return factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(adminOperation));
	}

	/**
	 * Unchecked cast: a look-up's first record holds its rows as a List under the look-up's name.
	 * If the key is missing the cast gives null, and the caller's size or get call then throws
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	static List<Record> rows(HelpDeskResponse response, String key) {
		return (List<Record>) response.getRecords().get(0).getAttribute(key);
	}
}
