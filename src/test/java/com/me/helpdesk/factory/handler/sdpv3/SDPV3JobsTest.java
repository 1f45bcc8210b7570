/*
 * Runs the SDPV3 handlers against one HelpDeskStandIn server started as an older build. The tests
 * cover tickets and notes, admin look-ups, the UDF field fallback, CI sync, relationships and
 * outage recovery. The conf sets V3 CMDB mode; xmlMode switches a test to the XML CMDB API by
 * writing false into the mediator's additional map, and stopStandIn removes that key afterwards.
 * CI and relationship calls are checked both by their reply and by the MemoryCMDBDAO rows they
 * leave, which are keyed by a pair of CI ids and hold the relationship id at index 0 and its name
 * at index 1. ConsoleMediator holds the up flag and the relationships registered by resource id.
 */
package com.me.helpdesk.factory.handler.sdpv3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cmdb.ConsoleMediator;
import com.example.cmdb.MemoryCMDBDAO;
import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.CMDBBoolean;
import com.me.helpdesk.constants.HelpDeskConstants.Modules;
import com.me.helpdesk.constants.HelpDeskConstants.Operation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketNotesOperation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.factory.handler.defaults.DefaultConfigurationItemHandler;
import com.me.helpdesk.factory.handler.interfaces.CIRelationShipHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.XmlDocumentAdapter;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.scheduler.CMDBActivityManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SDPV3 jobs through example/conf/sdpv3.xml against the stand-in help desk, in both CMDB
 * modes: the V3 servlets (isSdpIntegV3CMDB true, as the conf has it) and the XML CMDB API.
 */
class SDPV3JobsTest {

	/**
	 * Shared by all tests. The outage test restarts it and stores the new server back here, so
	 * stopStandIn stops whichever server is running.
	 */
	static HelpDeskStandIn standIn;
	HelpDeskFactory factory;

	@BeforeAll
	static void startStandIn() throws Exception {
		// an older build, which answers requests/_metainfo with Invalid URL (4007)
		System.setProperty("standin.olderBuild", "true");
		// The older-build property is set only around the server start and cleared at once, so
		// other code never sees it.
		standIn = HelpDesks.startStandIn();
		System.clearProperty("standin.olderBuild");
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.stop();
		// the mediator's map is shared: later classes load confs without the flag
		HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getMediator().getAdditionalMap().remove("isSdpIntegV3CMDB");
	}

	@BeforeEach
	void load() throws Exception {
		factory = HelpDesks.load("example/conf/sdpv3.xml").getHelpDeskFactory();
	}

	/**
	 * Writes the string false into the mediator's additional map. Every XML-mode test calls this
	 * first, before any CI or relationship call.
	 */
	void xmlMode() {
		factory.getMediator().getAdditionalMap().put("isSdpIntegV3CMDB", "false");
	}

	/**
	 * Adds a ticket with only a subject and returns its id as the String in the first record. The
	 * calling test fails unless the add answers 200.
	 */
	String addTicket(String subject) throws Exception {
		Ticket ticket = new Ticket(TicketOperation.ADD_REQUEST);
		ticket.setSubject(subject);
		HelpDeskResponse added = factory.getTicketHandler().addTicket(ticket);
		assertEquals(200, added.getStatusCode(), added.getResponseBody());
		return (String) added.getRecords().get(0).getAttribute("id");
	}

	@Test
	void ticketsAreAddedUpdatedClosedReadAndDeleted() throws Exception {
		long id = Long.parseLong(addTicket("CPU high"));
		Ticket update = new Ticket(TicketOperation.EDIT_REQUEST, id);
		update.setPriority("Low");
		// The asset is left at its placeholder, so the check below can look for assets in the
		// request body.
		update.setAsset("Choose a Value");
		HelpDeskResponse updated = factory.getTicketHandler().updateTicket(update);
		assertEquals(200, updated.getStatusCode());
		assertFalse(updated.getRequestBody().contains("assets"), "an asset left at its placeholder is not sent");
		Ticket close = new Ticket(TicketOperation.CLOSE_REQUEST, id);
		close.setCloseComment("Alarm cleared");
		assertEquals(200, factory.getTicketHandler().closeTicket(close).getStatusCode());
		// The close comment is read back under closure_info#closure_comments.
		Record read = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, id)).getRecords().get(0);
		assertEquals("Low", read.getAttribute("priority#name"));
		assertEquals("Closed", read.getAttribute("status#name"));
		assertEquals("Alarm cleared", read.getAttribute("closure_info#closure_comments"));
		assertEquals(200, factory.getTicketHandler().deleteTicket(new Ticket(TicketOperation.DELETE_REQUEST, id)).getStatusCode());
		HelpDeskResponse gone = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, id));
		assertEquals(4007, gone.getStatusCode());
		assertTrue(ConsoleMediator.isHDUp(), "a deleted ticket does not take the help desk down");
	}

	@Test
	void aNoteIsAddedToATicketAndAdminLookUpsListTheRows() throws Exception {
		TicketNotes note = new TicketNotes(TicketNotesOperation.ADD_NOTE, addTicket("Disk full"));
		note.setNotes("Alarm repeated");
		HelpDeskResponse noted = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(note));
		assertEquals(200, noted.getStatusCode());
		assertTrue(noted.getResponseBody().contains("Alarm repeated"));
		// The priority rows come back as a list under the look-up's name.
		@SuppressWarnings("unchecked")
		List<Record> priorities = (List<Record>) admin(AdminOperation.priority).getRecords().get(0).getAttribute("priority");
		assertEquals("High", priorities.get(0).getAttribute("name"));
	}

	@Test
	void udfFieldsFallBackToTheOlderMetainfoPath() {
		// The server runs as an older build, so the newer metainfo path answers 4007. The UDF
		// look-up still answers 200 by falling back to the older path.
		HelpDeskResponse udf = admin(AdminOperation.udf_fields);
		assertEquals(200, udf.getStatusCode());
		// The fields come back as a raw JSONObject under fields#udf_fields, with a fields object
		// that holds udf_sline_1.
		assertTrue(((JSONObject) udf.getRecords().get(0).getAttribute("fields#udf_fields")).getJSONObject("fields").has("udf_sline_1"));
		assertTrue(ConsoleMediator.isHDUp());
	}

	@Test
	void v3ModeSyncsACIWithItsRelationshipsAndDeletesIt() throws Exception {
		// In V3 mode the add writes the new CIID onto the composite's attributes, which the DAO
		// check reads below.
		ConfigurationItemComposite db = cis("v3db", 20001);
		assertEquals("success", status(factory.getCIHandler().addCIComposite(db)));
		// Registers, under resource id 20002, that the web CI depends on the db CI before web is
		// added, so adding web sends the link too. Neither end has a CIID here.
		ConsoleMediator.addRelationShip("20002", dependsOn("20002", null, "20001", null, Operation.add));
		ConfigurationItemComposite web = cis("v3web", 20002);
		assertEquals("success", status(factory.getCIHandler().addCIComposite(web)));
		// The DAO row is keyed by the two CIIDs the adds wrote back, the db CI's first.
		String[] row = dao().getRelationship((String) db.getAttribute("CIID"), (String) web.getAttribute("CIID"));
		assertEquals("Depends On", row[1]);
		// Index 0, the relationship id, is filled in from the reply.
		assertNotNull(row[0]);
		// A delete needs the operation set both on the composite and on its CI.
		ConfigurationItemComposite delete = cis("v3web", 20002);
		delete.setOperation(Operation.delete);
		delete.getCis().get(0).setOperation(Operation.delete);
		assertEquals("success", status(factory.getCIHandler().deleteCIComposite(delete)));
		// Deleting the same CI again gives status failed.
		assertEquals("failed", status(factory.getCIHandler().deleteCIComposite(delete)));
	}

	@Test
	void v3RelationshipRepliesUpdateTheDAO() throws Exception {
		// ciid adds a one-CI composite and returns the CIID written back onto it.
		String from = ciid(cis("r3a", 30001));
		String to = ciid(cis("r3b", 30002));
		// The add answers 2000 and leaves a DAO row (from, to) that holds the relationship id at
		// index 0.
		HelpDeskResponse added = relationShips().addCIRelationShip(dependsOn("30002", to, "30001", from, Operation.add));
		assertEquals(2000, added.getStatusCode());
		// The row is removed from the DAO only, so the server still has the link for the next add.
		String id = dao().getRelationship(from, to)[0];
		dao().deleteRelationship(from, to);
		// an existing link comes back with its id and a message: the row is rewritten from the request's ends
		HelpDeskResponse again = relationShips().addCIRelationShip(dependsOn("30002", to, "30001", from, Operation.add));
		assertEquals("Already relationship is available for the devices", again.getMessage());
		assertEquals(id, dao().getRelationship(from, to)[0]);
		// the help desk refusing a link (an unknown device) leaves the DAO as it is
		assertEquals(0, relationShips().addCIRelationShip(dependsOn("30002", to, "39999", "x", Operation.add)).getStatusCode());
		assertNull(dao().getRelationship("x", to));
		// delete: the handler removes the row it names (related CIID, ciID) on 2000, and on 4000 with "No relationship is defined"
		for (int code : new int[] { 2000, 4000 }) {
			// Each round puts the row back before deleting. The first delete answers 2000, and the
			// second answers 4000 because the link is gone; both must remove the row.
			dao().addOrUpdateRelationship(to, from, id, "Depends On", false);
			assertEquals(code, relationShips().deleteCIRelationShip(dependsOn("30002", to, "30001", from, Operation.delete)).getStatusCode());
			assertNull(dao().getRelationship(to, from));
		}
	}

	@Test
	void xmlModeAddsUpdatesAndDeletesACIAndSendsItsRelationships() throws Exception {
		// Switches this test to the XML CMDB API before any CI call.
		xmlMode();
		// relationships registered by resource id go out from the CI's name as sent, also when it is renamed
		ConsoleMediator.addRelationShip("61", dependsOn("61", null, "xdb", "db", Operation.add));
		// Two registrations, under resource ids 61 and 62, each say the CI depends on xdb, which
		// has CIID db.
		ConsoleMediator.addRelationShip("62", dependsOn("62", null, "xdb", "db", Operation.add));
		// xweb with resource id 61 is new, so it is added under its own name. The reply's ci
		// attribute holds its id.
		HelpDeskResponse added = factory.getCIHandler().addCIComposite(cis("xweb", 61));
		assertEquals(200, added.getStatusCode());
		String id = (String) added.getRecords().get(0).getAttribute("ci");
		assertEquals("Depends On", dao().getRelationship("db", "xweb")[1]);
		// xweb again, now with resource id 62. The name is taken, so it is added as xweb_62, and
		// the link registered under 62 is sent from that name.
		assertEquals(200, factory.getCIHandler().addCIComposite(cis("xweb", 62)).getStatusCode());
		assertEquals("Depends On", dao().getRelationship("db", "xweb_62")[1]);
		// Sending the same link from xweb_62 again answers 3024, since it was already added.
		assertEquals(3024, relationShips().addCIRelationShip(dependsOn("xweb_62", "xweb_62", "xdb", "db", Operation.add)).getStatusCode());
		// the program keeps the CI's id and name: the CI is then updated under that name
		ConfigurationItemComposite known = cis("xweb", 61);
		known.getCis().get(0).setAttribute("CIID", Long.valueOf(id));
		known.getCis().get(0).setAttribute("CINAME", "xweb");
		HelpDeskResponse updated = factory.getCIHandler().addCIComposite(known);
		assertEquals(200, updated.getStatusCode());
		assertEquals(id, updated.getRecords().get(0).getAttribute("ci"));
		// Deletes by name through a bare Server CI, and the reply gives the deleted CI's id.
		ConfigurationItemComposite delete = new ConfigurationItemComposite("Server", Operation.delete);
		delete.add(new ConfigurationItem("xweb", "Server", Operation.delete));
		assertEquals(id, factory.getCIHandler().deleteCIComposite(delete).getRecords().get(0).getAttribute("ci"));
		// A second delete of the same name answers 3018.
		assertEquals(3018, factory.getCIHandler().deleteCIComposite(delete).getStatusCode());
		// Built directly from a reply body with no request, to check how a bare Failed result is
		// read.
		HelpDeskResponse unread = new XmlDocumentAdapter(null, "<API><response><operation name=\"update\"><result><status>Failed</status></result></operation></response></API>", Modules.CI, "update");
		assertEquals("Failure", unread.getStatus(), "a reply the parser cannot read is told as a failure");
	}

	@Test
	void xmlModeUpdatesTheKnownCIsOfACompositeAndAddsTheNewOnes() throws Exception {
		xmlMode();
		// mix1 is added first and its id is kept.
		String id = (String) factory.getCIHandler().addCIComposite(cis("mix1", 71)).getRecords().get(0).getAttribute("ci");
		// One composite holds mix1, known by CIID and CINAME, and mix2, which is new, so a single
		// call must update one CI and add the other.
		ConfigurationItemComposite mixed = cis("mix1", 71);
		mixed.getCis().get(0).setAttribute("CIID", Long.valueOf(id));
		mixed.getCis().get(0).setAttribute("CINAME", "mix1");
		mixed.add(cis("mix2", 72).getCis().get(0));
		factory.getCIHandler().addCIComposite(mixed);
		// mix2 must exist on the server afterwards, so the new CI was not dropped when the
		// composite also held a known one.
		assertEquals(CMDBBoolean.YES, factory.getCIHandler().isCIPresent(new ConfigurationItem("mix2", "Server", Operation.add)));
	}

	@Test
	void xmlModeCategorizesCIsByTheNamesTheHelpDeskHas() throws Exception {
		xmlMode();
		// categorizeCIsBasedOnExistance splits a composite into composites keyed by the operation
		// each CI needs. assertCategory expects exactly one key.
		DefaultConfigurationItemHandler handler = (DefaultConfigurationItemHandler) factory.getCIHandler();
		// cat1 is unknown to the server, so it is added under its own name.
		assertCategory(Operation.add, "cat1", handler.categorizeCIsBasedOnExistance(cis("cat1", 51)));
		factory.getCIHandler().addCIComposite(cis("cat2", 52));
		// the help desk has the name (another CI's, perhaps): the name with the resource id is added
		assertCategory(Operation.add, "cat2_52", handler.categorizeCIsBasedOnExistance(cis("cat2", 52)));
		// Once cat2_52 has also been added, the same CI is categorized as an update of cat2_52.
		factory.getCIHandler().addCIComposite(cis("cat2", 52));
		assertCategory(Operation.update, "cat2_52", handler.categorizeCIsBasedOnExistance(cis("cat2", 52)));
		// a CI the program knows (CIID, CINAME) goes by that name: updated while there, added once gone
		ConfigurationItemComposite known = cis("renamed", 52);
		known.getCis().get(0).setAttribute("CIID", 302L);
		known.getCis().get(0).setAttribute("CINAME", "cat2");
		assertCategory(Operation.update, "cat2", handler.categorizeCIsBasedOnExistance(known));
		known.getCis().get(0).setAttribute("CINAME", "gone");
		assertCategory(Operation.add, "gone", handler.categorizeCIsBasedOnExistance(known));
		// a display name is sent in place of the name, and written back as CIDISPLAYNAME
		ConfigurationItemComposite displayed = cis("cat2", 53);
		displayed.getCis().get(0).addField("CIDISPLAYNAME", "Cat Three");
		assertCategory(Operation.add, "Cat Three", handler.categorizeCIsBasedOnExistance(displayed));
		assertEquals("Cat Three", displayed.getCis().get(0).getFields().get("CIDISPLAYNAME"));
		// a composite of a CI without a display name and one with it: both are categorized
		ConfigurationItemComposite mixed = cis("cat4", 54);
		mixed.add(displayed.getCis().get(0));
		assertEquals(2, handler.categorizeCIsBasedOnExistance(mixed).get(Operation.add).getSize());
	}

	@Test
	void xmlRelationshipRepliesUpdateTheDAO() throws Exception {
		xmlMode();
		// The add answers 200. The row is then removed from the DAO, so the second add can show
		// that 3024 writes the row (b, a) back.
		assertEquals(200, relationShips().addCIRelationShip(dependsOn("xa", "a", "xb", "b", Operation.add)).getStatusCode());
		dao().deleteRelationship("b", "a");
		assertEquals(3024, relationShips().addCIRelationShip(dependsOn("xa", "a", "xb", "b", Operation.add)).getStatusCode());
		assertEquals("Depends On", dao().getRelationship("b", "a")[1]);
		// Each round puts the row (a, b) back before deleting. The first delete answers 200 and
		// the second 3018, and both must remove the row.
		for (int code : new int[] { 200, 3018 }) {
			dao().addOrUpdateRelationship("a", "b", null, "Depends On", false);
			assertEquals(code, relationShips().deleteCIRelationShip(dependsOn("xa", "a", "xb", "b", Operation.delete)).getStatusCode());
			assertNull(dao().getRelationship("a", "b"));
		}
		// any other code (here a wrong key, 3007) keeps the row
		dao().addOrUpdateRelationship("a", "b", null, "Depends On", false);
		// A wrong key makes the server answer 3007. The property is cleared in finally so later
		// calls use the right key.
		System.setProperty("standin.key", "wrong-key");
		try {
			assertEquals(3007, relationShips().deleteCIRelationShip(dependsOn("xa", "a", "xb", "b", Operation.delete)).getStatusCode());
		} finally {
			System.clearProperty("standin.key");
		}
		assertNotNull(dao().getRelationship("a", "b"));
	}

	@Test
	void xmlDeleteOfSeveralRelatedCIsRemovesTheRowOfEach() throws Exception {
		xmlMode();
		// A second related CI, yc with CIID c, joins the same relationship, so one add writes rows
		// for both b and c.
		CIRelationShip both = dependsOn("ya", "a", "yb", "b", Operation.add);
		both.getRelatedCIs("Server").addRelatedCI("yc", Collections.singletonMap("CIID", "c"));
		relationShips().addCIRelationShip(both);
		assertNotNull(dao().getRelationship("c", "a"));
		// The same object is reused for the delete by switching its operation.
		both.setOperation(Operation.delete);
		assertEquals(200, relationShips().deleteCIRelationShip(both).getStatusCode());
		assertNull(dao().getRelationship("b", "a"));
		assertNull(dao().getRelationship("c", "a"));
	}

	@Test
	void anOutageTakesTheHelpDeskDownUntilTheMonitorTaskFindsItUp() throws Exception {
		// The port is kept so the server can be restarted where the conf points.
		int port = standIn.getPort();
		standIn.stop();
		// With the server stopped, the read cannot connect. Its message is UNABLE TO CONNECT, and
		// the help desk is marked down.
		assertEquals("UNABLE TO CONNECT", factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, 1L)).getMessage());
		assertFalse(ConsoleMediator.isHDUp());
		assertTrue(CMDBActivityManager.isJobScheduled("SDPV3MonitorTask"));
		assertNull(factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, 1L)).getResponseBody(), "not sent while down");
		// standIn is reassigned so that stopStandIn stops the restarted server.
		standIn = new HelpDeskStandIn(port).start();
		// Polls every 100 ms, at most 150 times (about 15 s), for SDPV3MonitorTask to find the
		// help desk up.
		for (int i = 0; i < 150 && !ConsoleMediator.isHDUp(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ConsoleMediator.isHDUp());
		// Once the help desk is up, the monitor job is no longer scheduled.
		assertFalse(CMDBActivityManager.isJobScheduled("SDPV3MonitorTask"));
		// addTicket fails the test unless the first add after recovery answers 200.
		addTicket("Back up");
	}

	/**
	 * Builds an admin request that takes no attributes, then sends it.
	 */
	HelpDeskResponse admin(AdminOperation operation) {
		return factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(new AdminOperationObject(operation)));
	}

	/**
	 * The conf's DAO is a MemoryCMDBDAO, so its rows can be read directly.
	 */
	MemoryCMDBDAO dao() {
		return (MemoryCMDBDAO) factory.getConsoleCMDBDAO();
	}

	/**
	 * Shortens the factory call the relationship tests repeat.
	 */
	CIRelationShipHandler relationShips() {
		return factory.getCIRelationShiphandler();
	}

	/** An added CI's ciid, in V3 mode. */
	String ciid(ConfigurationItemComposite ciComposite) {
		// The add's reply is ignored. The method returns the CIID the V3 handler wrote onto the
		// composite, or null if none was written.
		factory.getCIHandler().addCIComposite(ciComposite);
		return (String) ciComposite.getAttribute("CIID");
	}

	/** A composite to add of one Server CI with a resource id, a subgroup and one field. */
	static ConfigurationItemComposite cis(String name, int resourceId) throws Exception {
		ConfigurationItem ci = new ConfigurationItem(name, "Server", Operation.add);
		// RESOURCEID is an Integer here, while the SDPOD tests pass a Long.
		ci.setAttribute("RESOURCEID", resourceId);
		ci.setAttribute("SUBGROUP", "Linux");
		ci.addField("IP Address", "10.0.0.5");
		ConfigurationItemComposite ciComposite = new ConfigurationItemComposite("Server", Operation.add);
		ciComposite.add(ci);
		return ciComposite;
	}

	/** toCI "Depends On" the related CI, which carries its CIID when given. */
	static CIRelationShip dependsOn(String toCI, String ciId, String related, String relatedCiId, Operation operation) {
		CIRelationShip ciRelationShip = new CIRelationShip(toCI, "Depends On", operation);
		ciRelationShip.setCiID(ciId);
		RelatedCIs relatedCIs = new RelatedCIs("Server");
		// Without a related CIID an empty map is used, so the related CI is known by name only, as
		// in the mediator registrations.
		relatedCIs.addRelatedCI(related, relatedCiId == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("CIID", relatedCiId));
		ciRelationShip.setRelatedCIs("Server", relatedCIs);
		return ciRelationShip;
	}

	/**
	 * Reads the status string from the response_status record inside the first record, such as
	 * success or failed.
	 */
	static String status(HelpDeskResponse response) {
		return (String) ((Record) response.getRecords().get(0).getAttribute("response_status")).getAttribute("status");
	}

	/**
	 * Checks that exactly one category came out and that its first CI has the expected name. Other
	 * CIs in that composite are not checked.
	 */
	static void assertCategory(Operation operation, String name, Map<Operation, ConfigurationItemComposite> categorized) {
		assertEquals(Collections.singleton(operation), categorized.keySet());
		assertEquals(name, categorized.get(operation).getCis().get(0).getCiName());
	}
}
