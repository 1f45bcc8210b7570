/*
 * Runs the handlers built from the example conf against a HelpDeskStandIn server that is started
 * once for the whole class, and checks status codes, returned records and the ConsoleMediator
 * up/down flag. Tickets, notes, CIs, CI types and relationships are built as plain objects. Each
 * is sent either through a typed handler or through getReqObjGenerator().getHDRequest followed by
 * getRequestHandler().sendRequest. The server and the data it holds are shared by every test, but
 * each test gets a freshly loaded factory. The last two tests stop the server or change system
 * properties, and their finally blocks undo this so later tests start with no monitor job
 * scheduled.
 */
package com.me.helpdesk.factory.handler.servicenow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cmdb.ConsoleMediator;
import com.example.cmdb.MemoryCMDBDAO;
import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.CITypeOperation;
import com.me.helpdesk.constants.HelpDeskConstants.Operation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketNotesOperation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.CITypeAttribute;
import com.me.helpdesk.object.CITypeAttributeComposite;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ServiceNow jobs through example/conf/servicenow.xml against the stand-in help desk.
 */
class ServiceNowJobsTest {

	/**
	 * Shared by all tests. The outage test replaces it with a new server, and stopStandIn stops
	 * whichever instance is current at the end.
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

	@BeforeEach
	void load() throws Exception {
		// Reloaded before every test. The OAuth test loads it again after it changes system
		// properties.
		factory = HelpDesks.load("example/conf/servicenow.xml").getHelpDeskFactory();
	}

	/**
	 * Sends an admin look-up through the generic request path. attribute is read as one optional
	 * name and value pair, so callers pass either nothing or a name followed by its value, as in
	 * admin(subcategory, "CATEGORYID", "network").
	 */
	HelpDeskResponse admin(AdminOperation operation, String... attribute) {
		AdminOperationObject adminOperation = new AdminOperationObject(operation);
		if (attribute.length > 0) {
			adminOperation.setAttribute(attribute[0], attribute[1]);
		}
		return factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(adminOperation));
	}

	/**
	 * Wraps one cmdb_ci_appl ConfigurationItem in a composite of the same type and operation. CIID
	 * is null for adds and the sys_id for updates and deletes. RESOURCEID is fixed at 7, and that
	 * is the suffix the CI test expects on a duplicate name (web01 becomes web01_7).
	 */
	static ConfigurationItemComposite ci(Operation operation, String name, Object ciid, String version) throws Exception {
		ConfigurationItem ci = new ConfigurationItem(name, "cmdb_ci_appl", operation);
		ci.setAttribute("CIID", ciid);
		ci.setAttribute("RESOURCEID", 7);
		ci.addField("version", version);
		ConfigurationItemComposite ciComposite = new ConfigurationItemComposite("cmdb_ci_appl", operation);
		ciComposite.add(ci);
		return ciComposite;
	}

	/**
	 * Fails the test unless the add answers 201, and shows the response body as the failure
	 * message. Returns the sys_id of the first record.
	 */
	String addCI(String name) throws Exception {
		HelpDeskResponse added = factory.getCIHandler().addCIComposite(ci(Operation.add, name, null, "1.0"));
		assertEquals(201, added.getStatusCode(), added.getResponseBody());
		return (String) added.getRecords().get(0).getAttribute("sys_id");
	}

	/**
	 * The parent goes in as the relationship's CI id, and the single related CI, keyed "2",
	 * carries the child as its CIID. For adds, type is a relationship-type sys_id. The delete in
	 * the relationship test passes the relationship's own sys_id there instead.
	 */
	static CIRelationShip relationShip(Operation operation, String parent, String child, String type) {
		CIRelationShip ciRelationShip = new CIRelationShip(child, type, operation);
		ciRelationShip.setCiID(parent);
		RelatedCIs relatedCIs = new RelatedCIs("cmdb_ci_appl");
		relatedCIs.addRelatedCI("2", Collections.singletonMap("CIID", child));
		ciRelationShip.setRelatedCIs("cmdb_ci_appl", relatedCIs);
		return ciRelationShip;
	}

	@Test
	void incidentsAreAddedReopenedClosedReadAndDeleted() throws Exception {
		Ticket ticket = new Ticket(TicketOperation.ADD_REQUEST);
		ticket.setSubject("CPU high on web01");
		// HIGH is sent as its string form, and the read below expects impact "1".
		ticket.setImpact(String.valueOf(HelpDeskConstants.HIGH));
		HelpDeskResponse added = factory.getTicketHandler().addTicket(ticket);
		// A ticket add answers 200, whereas a CI add answers 201.
		assertEquals(200, added.getStatusCode(), added.getResponseBody());
		String sysId = (String) added.getRecords().get(0).getAttribute("sys_id");
		// The response's created date is taken from the first record's sys_created_on.
		assertEquals(added.getRecords().get(0).getAttribute("sys_created_on"), added.getCreatedDate());
		Ticket close = new Ticket(TicketOperation.CLOSE_REQUEST, sysId);
		close.setCloseComment("Alarm cleared");
		// Closing answers with the stored record, whose incident_state is then "7".
		assertEquals("7", factory.getTicketHandler().closeTicket(close).getRecords().get(0).getAttribute("incident_state"));
		Ticket update = new Ticket(TicketOperation.EDIT_REQUEST, sysId);
		update.setField("urgency", "1");
		assertEquals(200, factory.getTicketHandler().updateTicket(update).getStatusCode());
		// The read shows that the close note survives the later update and that the urgency field
		// set by the update is stored as given.
		Record read = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, sysId)).getRecords().get(0);
		assertEquals("CPU high on web01", read.getAttribute("short_description"));
		assertEquals("1", read.getAttribute("impact"));
		assertEquals("1", read.getAttribute("urgency"));
		assertEquals("2", read.getAttribute("incident_state"), "an update reopens the incident");
		assertEquals("Alarm cleared", read.getAttribute("close_notes"));
		// Delete answers 204. The read after it must give 404 with the message checked next.
		assertEquals(204, factory.getTicketHandler().deleteTicket(new Ticket(TicketOperation.DELETE_REQUEST, sysId)).getStatusCode());
		HelpDeskResponse gone = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, sysId));
		assertEquals(404, gone.getStatusCode());
		assertEquals("No Record found", gone.getMessage());
		assertTrue(ConsoleMediator.isHDUp(), "a 404 \"No Record found\" keeps the help desk up");
	}

	@Test
	void aWorkNoteIsAddedAndAdminDataIsLookedUp() throws Exception {
		Ticket ticket = new Ticket(TicketOperation.ADD_REQUEST);
		ticket.setSubject("Disk full");
		// The note is tied to the ticket by the sys_id that addTicket returned.
		TicketNotes note = new TicketNotes(TicketNotesOperation.ADD_NOTE, (String) factory.getTicketHandler().addTicket(ticket).getRecords().get(0).getAttribute("sys_id"));
		note.setNotes("Alarm repeated");
		HelpDeskResponse noted = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(note));
		assertEquals(200, noted.getStatusCode());
		// The note response nests the stored record under result, so work_notes is read one level
		// down.
		assertEquals("Alarm repeated", ((Record) noted.getRecords().get(0).getAttribute("result")).getAttribute("work_notes"));

		// These look-ups check counts and positions of the records the server returns: two
		// categories, one subcategory under network, and Closed as the third status label.
		assertEquals(2, admin(AdminOperation.category).getRecords().size());
		List<Record> subcategories = admin(AdminOperation.subcategory, "CATEGORYID", "network").getRecords();
		assertEquals("vpn", subcategories.get(0).getAttribute("value"));
		assertEquals(1, subcategories.size());
		assertEquals("1 - High", admin(AdminOperation.urgency).getRecords().get(0).getAttribute("label"));
		assertEquals("Closed", admin(AdminOperation.status).getRecords().get(2).getAttribute("label"));
		// The first support group's sys_id feeds the techgroup look-up, which must find exactly
		// one record.
		String group = (String) admin(AdminOperation.supportgroup).getRecords().get(0).getAttribute("sys_id");
		assertEquals("Beth Anglin", admin(AdminOperation.technician).getRecords().get(0).getAttribute("name"));
		assertEquals(1, admin(AdminOperation.techgroup, "SUPPORTGROUPID", group).getRecords().size());
		assertEquals("Depends on", admin(AdminOperation.relationship_types).getRecords().get(0).getAttribute("parent_descriptor"));
		HelpDeskResponse none = admin(AdminOperation.techgroup, "SUPPORTGROUPID", "none");
		assertEquals(404, none.getStatusCode());
		// An unknown group answers 404 with an empty record list rather than a null one.
		assertEquals(0, none.getRecords().size());
		assertTrue(ConsoleMediator.isHDUp(), "an empty look-up keeps the help desk up");
	}

	@Test
	void cisAreAddedUpdatedAndDeletedAndCITypesAndAttributesCreated() throws Exception {
		String sysId = addCI("web01");
		// A second add under the same name comes back renamed. A third add returns that renamed
		// CI's sys_id with the new version, so the duplicate is created only once.
		Record suffixed = factory.getCIHandler().addCIComposite(ci(Operation.add, "web01", null, "1.0")).getRecords().get(0);
		assertEquals("web01_7", suffixed.getAttribute("name"), "a name the help desk has already is added with the resource id");
		Record again = factory.getCIHandler().addCIComposite(ci(Operation.add, "web01", null, "1.2")).getRecords().get(0);
		assertEquals(suffixed.getAttribute("sys_id"), again.getAttribute("sys_id"), "then the CI the help desk has under that name is updated");
		assertEquals("1.2", again.getAttribute("version"));
		// an added CI gets its sys_id as CIID, the parent of its registered relationships (here as web01_8)
		String dependsOn = (String) admin(AdminOperation.relationship_types).getRecords().get(0).getAttribute("sys_id");
		// Registers, under resource id 8 and with a null parent, a relationship to web01's sys_id.
		// The add below uses RESOURCEID 8, so it picks up that registration.
		ConsoleMediator.addRelationShip("8", relationShip(Operation.add, null, sysId, dependsOn));
		ConfigurationItemComposite renamed = ci(Operation.add, "web01", null, "1.0");
		renamed.getCis().get(0).setAttribute("RESOURCEID", 8);
		assertEquals(201, factory.getCIHandler().addCIComposite(renamed).getStatusCode());
		// The add writes the new sys_id back into the CI's CIID attribute, and the DAO then holds
		// the registered type at index 1 of the pair for that parent and child.
		assertEquals(dependsOn, ((MemoryCMDBDAO) factory.getConsoleCMDBDAO()).getRelationship((String) renamed.getCis().get(0).getAttribute("CIID"), sysId)[1]);
		HelpDeskResponse updated = factory.getCIHandler().updateCIComposite(ci(Operation.update, "web01", sysId, "1.1"));
		assertEquals("1.1", updated.getRecords().get(0).getAttribute("version"));
		assertEquals(204, factory.getCIHandler().deleteCIComposite(ci(Operation.delete, "web01", sysId, null)).getStatusCode());
		// Deleting the same CI a second time answers 404 instead of 204.
		assertEquals(404, factory.getCIHandler().deleteCIComposite(ci(Operation.delete, "web01", sysId, null)).getStatusCode());

		ConfigurationItemType ciType = new ConfigurationItemType("u_apm_web");
		ciType.setParentCIType(new ConfigurationItemType("cmdb_ci_appl"));
		ciType.setOperation(CITypeOperation.checkAvailability);
		// checkAvailability answers 400 before u_apm_web exists, and add then creates it with 201.
		assertEquals(400, factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(ciType)).getStatusCode());
		ciType.setOperation(CITypeOperation.add);
		assertEquals(201, factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(ciType)).getStatusCode());
		CITypeAttributeComposite attributes = new CITypeAttributeComposite("u_apm_web");
		// Declared with HelpDeskConstants.NUMBER, the attribute is read back with type integer.
		attributes.addCITypeAttribute(new CITypeAttribute("u_resp_time", "Response Time", HelpDeskConstants.NUMBER));
		assertEquals(200, factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(attributes)).getStatusCode());
		ciType.setOperation(CITypeOperation.read);
		HelpDeskResponse read = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(ciType));
		assertEquals("cmdb_ci_appl", read.getRecords().get(0).getAttribute("parent"));
		// The type read nests its attributes as a list of records under attributes.
		Record attribute = ((List<Record>) read.getRecords().get(0).getAttribute("attributes")).get(0);
		assertEquals("u_resp_time", attribute.getAttribute("element"));
		assertEquals("integer", attribute.getAttribute("type"));
	}

	@Test
	void aRelationshipIsAddedItsTypeChangedOnlyWhenCreatedByApmAndDeleted() throws Exception {
		String parent = addCI("app01"), child = addCI("db01");
		List<Record> types = admin(AdminOperation.relationship_types).getRecords();
		// Relationship types are taken by position: the first as dependsOn, the second as runsOn.
		String dependsOn = (String) types.get(0).getAttribute("sys_id"), runsOn = (String) types.get(1).getAttribute("sys_id");
		MemoryCMDBDAO dao = (MemoryCMDBDAO) factory.getConsoleCMDBDAO();

		HelpDeskResponse added = factory.getCIRelationShiphandler().addCIRelationShip(relationShip(Operation.add, parent, child, dependsOn));
		assertEquals(201, added.getStatusCode());
		String relationship = (String) added.getRecords().get(0).getAttribute("sys_id");
		// Index 0 of the DAO's pair for parent and child holds the relationship's sys_id.
		assertEquals(relationship, dao.getRelationship(parent, child)[0]);
		assertTrue(ConsoleMediator.isHDUp(), "the read finding no relationship keeps the help desk up");

		// This add's result is not checked. The next two adds show that the stored type,
		// dependsOn, is kept and the existing sys_id is returned when the request carries
		// CREATED_BY_APM, while a plain add switches the type to runsOn.
		factory.getCIRelationShiphandler().addCIRelationShip(relationShip(Operation.add, parent, child, runsOn));
		CIRelationShip byApm = relationShip(Operation.add, parent, child, runsOn);
		byApm.setAttribute("CREATED_BY_APM", Boolean.TRUE);
		Record existing = factory.getCIRelationShiphandler().addCIRelationShip(byApm).getRecords().get(0);
		assertEquals(dependsOn, ((Record) existing.getAttribute("type")).getAttribute("value"), "without CREATED_BY_APM the type stays");
		assertEquals(relationship, existing.getAttribute("sys_id"));
		existing = factory.getCIRelationShiphandler().addCIRelationShip(relationShip(Operation.add, parent, child, runsOn)).getRecords().get(0);
		assertEquals(runsOn, ((Record) existing.getAttribute("type")).getAttribute("value"));
		// The DAO follows the change, so index 1 of its pair becomes runsOn.
		assertEquals(runsOn, dao.getRelationship(parent, child)[1]);

		assertEquals(204, factory.getCIRelationShiphandler().deleteCIRelationShip(relationShip(Operation.delete, parent, child, relationship)).getStatusCode());
		// After the delete, the DAO holds no pair for parent and child.
		assertNull(dao.getRelationship(parent, child));
	}

	@Test
	void withOAuthTheKeyGoesAsABearerTokenAndAWrongKeyMarksTheHelpDeskDown() throws Exception {
		try {
			// standin.oauth is set before the factory is loaded, and the urgency look-up must then
			// succeed.
			System.setProperty("standin.oauth", "true");
			factory = HelpDesks.load("example/conf/servicenow.xml").getHelpDeskFactory();
			assertEquals(200, admin(AdminOperation.urgency).getStatusCode());
			// Changing standin.key after loading makes the next look-up fail with UNABLE TO
			// CONNECT, and the mediator then reports the help desk down.
			System.setProperty("standin.key", "wrong-key");
			assertEquals("UNABLE TO CONNECT", admin(AdminOperation.urgency).getMessage());
			assertFalse(ConsoleMediator.isHDUp());
			System.clearProperty("standin.oauth");
			// With oauth cleared and the factory reloaded, the key set above still makes the
			// look-up fail.
			factory = HelpDesks.load("example/conf/servicenow.xml").getHelpDeskFactory();
			assertEquals("UNABLE TO CONNECT", admin(AdminOperation.urgency).getMessage(), "a wrong password is refused too");
		} finally {
			System.clearProperty("standin.oauth");
			System.clearProperty("standin.key");
			CMDBActivityManager.stopJob(HelpDeskConstants.SERVICENOW_MONITOR_TASK_NAME);
		}
	}

	@Test
	void theMonitorTaskBringsTheHelpDeskBackUpAfterAnOutage() throws Exception {
		try {
			// With the server stopped, the next request fails, the help desk is marked down and
			// the monitor job is scheduled.
			standIn.stop();
			assertEquals("UNABLE TO CONNECT", admin(AdminOperation.urgency).getMessage());
			assertFalse(ConsoleMediator.isHDUp());
			assertTrue(CMDBActivityManager.isJobScheduled(HelpDeskConstants.SERVICENOW_MONITOR_TASK_NAME));
			// The new server listens on the port from the standin.port system property and
			// replaces the shared instance, so stopStandIn stops this one.
			standIn = new HelpDeskStandIn(Integer.getInteger("standin.port")).start();
			// Polls every 100 ms for at most 100 rounds, about ten seconds, waiting for the help
			// desk to be marked up again.
			for (int i = 0; i < 100 && !ConsoleMediator.isHDUp(); i++) {
				Thread.sleep(100);
			}
			assertTrue(ConsoleMediator.isHDUp());
			assertFalse(CMDBActivityManager.isJobScheduled(HelpDeskConstants.SERVICENOW_MONITOR_TASK_NAME));
			assertEquals(200, admin(AdminOperation.urgency).getStatusCode());
		} finally {
			// Stops the job even when an assertion failed while the help desk was down.
			CMDBActivityManager.stopJob(HelpDeskConstants.SERVICENOW_MONITOR_TASK_NAME);
		}
	}
}
