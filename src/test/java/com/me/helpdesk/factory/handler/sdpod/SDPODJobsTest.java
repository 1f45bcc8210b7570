/*
 * Runs the SDPOD flavour of the handlers against one HelpDeskStandIn server shared by the class.
 * The tests cover tickets and notes, admin look-ups, CI types, CI sync, and bulk import of CIs and
 * relationships through HelpDeskExample. A new factory is loaded from the sdpod conf before each
 * test, but the server keeps its rows for the whole class, so each test makes its own tickets and
 * CIs under names no other test uses. Bulk imports need the server's OAuth mode: importCIs
 * switches it on by a system property, and keyMode clears it after every test. The cis and runsOn
 * helpers build the composites and relationships the tests send, and SDPODRulesTest reuses cis.
 */
package com.me.helpdesk.factory.handler.sdpod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cmdb.HelpDeskExample;
import com.example.cmdb.MemoryCMDBDAO;
import com.example.standin.HelpDeskStandIn;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.CITypeOperation;
import com.me.helpdesk.constants.HelpDeskConstants.Operation;
import com.me.helpdesk.constants.HelpDeskConstants.SDPCloudCITypeField;
import com.me.helpdesk.constants.HelpDeskConstants.TicketNotesOperation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.AdminOperationObject;
import com.me.helpdesk.object.CITypeAttribute;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.Ticket;
import com.me.helpdesk.object.TicketNotes;
import com.me.helpdesk.object.relationship.CIRelationShip;
import com.me.helpdesk.object.relationship.RelatedCIs;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SDPOD jobs through example/conf/sdpod.xml against the stand-in help desk.
 */
class SDPODJobsTest {

	/**
	 * Started once before the first test and stopped once after the last, so tickets and CIs added
	 * by one test are still on the server in later tests.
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
		factory = HelpDesks.load("example/conf/sdpod.xml").getHelpDeskFactory();
	}

	/**
	 * Clears the OAuth switch that importCIs sets, so the next test starts in key mode again.
	 * Clearing a property that was never set changes nothing.
	 */
	@AfterEach
	void keyMode() {
		System.clearProperty("standin.oauth");
	}

	/**
	 * Adds a ticket with priority 1 and returns its id as the String in the first record. The
	 * calling test fails here unless the add answers 200.
	 */
	String addTicket(String subject) throws Exception {
		Ticket ticket = new Ticket(TicketOperation.ADD_REQUEST);
		ticket.setSubject(subject);
		ticket.setPriority("1");
		HelpDeskResponse added = factory.getTicketHandler().addTicket(ticket);
		assertEquals(200, added.getStatusCode(), added.getResponseBody());
		return (String) added.getRecords().get(0).getAttribute("id");
	}

	@Test
	void ticketsAreAddedUpdatedClosedReadAndDeleted() throws Exception {
		String id = addTicket("CPU high");
		// SDPOD tickets take the id as a long, so the String from addTicket is parsed for each
		// request.
		Ticket update = new Ticket(TicketOperation.EDIT_REQUEST, Long.parseLong(id));
		update.setPriority("2");
		((Ticket) update.clone()).setPriority("3");
		// Sends update as it stands after the clone was changed, and the read below checks that
		// its priority reads Medium.
		assertEquals(200, factory.getTicketHandler().updateTicket(update).getStatusCode());
		Ticket close = new Ticket(TicketOperation.CLOSE_REQUEST, Long.parseLong(id));
		close.setCloseComment("Alarm cleared");
		assertEquals(200, factory.getTicketHandler().closeTicket(close).getStatusCode());
		// One GET after the close checks the subject, priority, status and close comment. The
		// server keeps the close comment as the resolution content.
		Record read = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, Long.parseLong(id))).getRecords().get(0);
		assertEquals("CPU high", read.getAttribute("subject"));
		assertEquals("Medium", read.getAttribute("priority#name"));
		assertEquals("Closed", read.getAttribute("status#name"));
		assertEquals("Alarm cleared", read.getAttribute("resolution#content"));
		assertEquals(200, factory.getTicketHandler().deleteTicket(new Ticket(TicketOperation.DELETE_REQUEST, Long.parseLong(id))).getStatusCode());
		// The deleted id answers 4007 with a message, not 200 with an empty record.
		HelpDeskResponse gone = factory.getTicketHandler().handleTicket(new Ticket(TicketOperation.GET_REQUEST, Long.parseLong(id)));
		assertEquals(4007, gone.getStatusCode());
		assertEquals("Invalid URL", gone.getMessage());
	}

	@Test
	void aNoteIsAddedToATicket() throws Exception {
		// The note goes to a ticket made just for this test, addressed by the String id that
		// addTicket returns.
		TicketNotes note = new TicketNotes(TicketNotesOperation.ADD_NOTE, addTicket("Disk full"));
		note.setNotes("Alarm repeated");
		// The note takes the generic path: getHDRequest builds the request and sendRequest sends
		// it.
		HelpDeskResponse response = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(note));
		assertEquals(200, response.getStatusCode());
		// The reply body echoes the note text.
		assertTrue(response.getResponseBody().contains("Alarm repeated"));
	}

	@Test
	void adminLookUpsListTheHelpDesksRows() throws Exception {
		// The priority look-up takes no attributes, and its rows come back as a list under the key
		// priority.
		HelpDeskResponse priorities = admin(new AdminOperationObject(AdminOperation.priority));
		List<Record> rows = (List<Record>) priorities.getRecords().get(0).getAttribute("priority");
		assertEquals("High", rows.get(0).getAttribute("name"));
		// Subcategories are filtered by CATEGORYID, and category 2 has exactly one.
		AdminOperationObject subcategories = new AdminOperationObject(AdminOperation.subcategory);
		subcategories.setAttribute("CATEGORYID", "2");
		rows = (List<Record>) admin(subcategories).getRecords().get(0).getAttribute("subcategory");
		assertEquals(1, rows.size());
		assertEquals("Database", rows.get(0).getAttribute("name"));
		// A technician look-up by SUPPORTGROUPID answers with the row itself as the first record,
		// not with a list under a key as the priority and subcategory look-ups do.
		AdminOperationObject technicians = new AdminOperationObject(AdminOperation.technician);
		technicians.setAttribute("SUPPORTGROUPID", "5");
		HelpDeskResponse ofGroup = admin(technicians);
		assertEquals(200, ofGroup.getStatusCode());
		assertEquals("Ann Admin", ofGroup.getRecords().get(0).getAttribute("name"));
		// The template look-up by REQUEST_TEMPLATE_ID also answers with the row itself as the
		// first record.
		AdminOperationObject template = new AdminOperationObject(AdminOperation.request_template);
		template.setAttribute("REQUEST_TEMPLATE_ID", "1");
		assertEquals("Default Request", admin(template).getRecords().get(0).getAttribute("name"));
	}

	@Test
	void aCITypeIsCreatedUnderItsParentWithItsFields() throws Exception {
		// The parent type carries two fields, and each one is checked on the new type by the read
		// below.
		ConfigurationItemType server = new ConfigurationItemType("ci_server");
		server.addCITypeAttribute(new CITypeAttribute("txt_os", "OS", HelpDeskConstants.SINGLE_LINE));
		// a child type of ci_server has this field already, so it goes to the new type (4008)
		server.addCITypeAttribute(new CITypeAttribute("txt_cpu", "CPU", HelpDeskConstants.SINGLE_LINE));
		// The child declares txt_app with the same display name OS as the parent's txt_os. The
		// read below expects "OS from APM", so a display name the parent already uses is stored
		// under another name.
		ConfigurationItemType apmServer = new ConfigurationItemType("ci_apm_server");
		apmServer.setParentCIType(server);
		apmServer.addCITypeAttribute(new CITypeAttribute("txt_app", "OS", HelpDeskConstants.SINGLE_LINE));
		// After a successful add, the handler writes the API plural name back into the type's
		// fields, for example ci_apm_server becomes ci_apm_servers.
		assertEquals(200, factory.getCITypeHandler().addConfigurationItemType(apmServer).getStatusCode());
		assertEquals("ci_apm_servers", apmServer.getCiTypeFields().get(SDPCloudCITypeField.api_plural_name));
		// The same type object is reused for the read by switching its operation. The read answers
		// one record with one nested Record per field name.
		apmServer.setOperation(CITypeOperation.read);
		Record fields = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(apmServer)).getRecords().get(0);
		assertEquals("OS from APM", ((Record) fields.getAttribute("txt_app")).getAttribute("display_name"));
		// The read also lists the fields declared on the parent, with the display names they were
		// sent with.
		assertEquals("CPU", ((Record) fields.getAttribute("txt_cpu")).getAttribute("display_name"));
		assertEquals("OS", ((Record) fields.getAttribute("txt_os")).getAttribute("display_name"));
	}

	@Test
	void aTopCITypeTheHelpDeskLacksIsSentWithoutAParent() {
		// the stand-in wants a parent for a new type: its refusal comes back
		assertEquals(400, factory.getCITypeHandler().addConfigurationItemType(new ConfigurationItemType("ci_top")).getStatusCode());
	}

	@Test
	void ciSyncAddsACIThenUpdatesItAndDeletesIt() throws Exception {
		// Adds web01 with resource id 42. The first record holds the stored CI under its type
		// name, with its id as a String.
		HelpDeskResponse added = factory.getCIHandler().addCIComposite(cis("ci_server", "web01", 42L, "txt_os=Linux"));
		assertEquals(201, added.getStatusCode(), added.getResponseBody());
		Record ci = (Record) added.getRecords().get(0).getAttribute("ci_server");
		ConfigurationItemComposite again = cis("ci_server", "web01", 42L, "txt_os=Windows");
		// With CIID set to the stored id, the second addCIComposite becomes an update and answers
		// 200 instead of 201.
		again.getCis().get(0).setAttribute("CIID", Long.valueOf((String) ci.getAttribute("id")));
		HelpDeskResponse updated = factory.getCIHandler().addCIComposite(again);
		assertEquals(200, updated.getStatusCode());
		// Updated values are read from the ci_attributes record nested inside the CI record.
		Record attributes = (Record) ((Record) updated.getRecords().get(0).getAttribute("ci_server")).getAttribute("ci_attributes");
		assertEquals("Windows", attributes.getAttribute("txt_os"));
		ConfigurationItemComposite delete = new ConfigurationItemComposite("ci_server", Operation.delete);
		// A delete composite names its CIs through the ids attribute, not through
		// ConfigurationItem objects.
		delete.setAttribute("ids", ci.getAttribute("id"));
		HelpDeskResponse deleted = factory.getCIHandler().deleteCIComposite(delete);
		assertEquals(200, deleted.getStatusCode());
		// The response status is 200, and the record carries the server's own status_code, 2000
		// here.
		assertEquals(2000, deleted.getRecords().get(0).getAttribute("status_code"));
	}

	@Test
	void bulkImportUploadsTheCIsAndThenTheirRelationships() throws Exception {
		// Two imported CIs give two ids, keyed by CI name.
		Map<String, String> ids = importCIs("app01", "app02");
		assertEquals(2, ids.size());
		// The job gives three responses: job[0] is checked for 201, job[1] for status COMPLETED,
		// and job[2] for the imported ids.
		HelpDeskResponse[] job = HelpDeskExample.importRelationships(factory, Arrays.asList(runsOn(ids.get("app01"), ids.get("app02"))));
		assertEquals(201, job[0].getStatusCode());
		assertEquals("COMPLETED", job[1].getRecords().get(0).getAttribute("status#name"));
		assertEquals(1, HelpDeskExample.importedIds(job[2]).size());
		// The import also writes a DAO row keyed by source and related id, with the relationship
		// name at index 1.
		assertEquals("Runs On", ((MemoryCMDBDAO) factory.getConsoleCMDBDAO()).getRelationship(ids.get("app01"), ids.get("app02"))[1]);
	}

	@Test
	void aRelationshipDeleteRemovesItFromTheHelpDeskAndTheDAO() throws Exception {
		Map<String, String> ids = importCIs("db02", "db03");
		HelpDeskExample.importRelationships(factory, Arrays.asList(runsOn(ids.get("db02"), ids.get("db03"))));
		// The delete is a runsOn for the same pair, built with Operation.delete.
		HelpDeskResponse deleted = factory.getCIRelationShiphandler().deleteCIRelationShip(runsOn(ids.get("db02"), ids.get("db03"), Operation.delete));
		assertEquals(200, deleted.getStatusCode());
		// After a successful delete the DAO row is gone, so getRelationship returns null.
		assertNull(((MemoryCMDBDAO) factory.getConsoleCMDBDAO()).getRelationship(ids.get("db02"), ids.get("db03")));
	}

	@Test
	void aRelationshipDeleteRemovesTheDAOsRowOfEachRelatedCI() throws Exception {
		Map<String, String> ids = importCIs("db04", "db05", "db06");
		HelpDeskExample.importRelationships(factory, Arrays.asList(runsOn(ids.get("db04"), ids.get("db05")), runsOn(ids.get("db04"), ids.get("db06"))));
		// A second related CI is added to the same relationship, so one delete names both pairs,
		// and the DAO row of each must be removed.
		CIRelationShip both = runsOn(ids.get("db04"), ids.get("db05"), Operation.delete);
		both.getRelatedCIs("ci_server").addRelatedCI(ids.get("db06"), Collections.singletonMap("CIID", ids.get("db06")));
		assertEquals(200, factory.getCIRelationShiphandler().deleteCIRelationShip(both).getStatusCode());
		assertNull(((MemoryCMDBDAO) factory.getConsoleCMDBDAO()).getRelationship(ids.get("db04"), ids.get("db05")));
		assertNull(((MemoryCMDBDAO) factory.getConsoleCMDBDAO()).getRelationship(ids.get("db04"), ids.get("db06")));
	}

	/**
	 * Imports CIs of ci_server through a zip; their ids by name. The upload sends the OAuth
	 * token, so the conf is switched to the OAuth mode until the test ends.
	 */
	Map<String, String> importCIs(String... names) throws Exception {
		// Set before the upload and cleared only by keyMode after the test, so a later
		// relationship import in the same test also runs in OAuth mode.
		System.setProperty("standin.oauth", "true");
		ConfigurationItemComposite cis = new ConfigurationItemComposite("ci_server", Operation.add);
		// Each CI gets its index as resource id, so importCIs("a", "b", "c") gives them 0, 1 and
		// 2.
		for (int i = 0; i < names.length; i++) {
			// cis builds a one-CI composite, and only that CI is moved into the shared composite.
			cis.add(cis("ci_server", names[i], (long) i, "txt_os=Linux").getCis().get(0));
		}
		HelpDeskResponse[] job = HelpDeskExample.importCIs(factory, cis);
		assertEquals(201, job[0].getStatusCode(), job[0].getResponseBody());
		// The ids by name are read from job[2], the third response of the import.
		return HelpDeskExample.importedIds(job[2]);
	}

	/**
	 * The optional operation defaults to add, and only its first element is used: runsOn(a, b)
	 * adds, and runsOn(a, b, Operation.delete) deletes. Both ends are ci_server CIs, and the
	 * related CI is named by its id.
	 */
	static CIRelationShip runsOn(String source, String related, Operation... operation) {
		// The relationship object is named after the related CI, while setCiID sets the source.
		CIRelationShip ciRelationShip = new CIRelationShip(related, "Runs On", operation.length > 0 ? operation[0] : Operation.add);
		ciRelationShip.setCiID(source);
		ciRelationShip.setAttribute("CITYPE", "ci_server");
		RelatedCIs relatedCIs = new RelatedCIs("ci_server");
		relatedCIs.addRelatedCI(related, Collections.singletonMap("CIID", related));
		ciRelationShip.setRelatedCIs("ci_server", relatedCIs);
		return ciRelationShip;
	}

	/** A composite of one CI to add, with its RESOURCEID and FIELD=VALUE fields. */
	static ConfigurationItemComposite cis(String ciType, String name, long resourceId, String... fields) throws Exception {
		ConfigurationItem ci = new ConfigurationItem(name, ciType, Operation.add);
		ci.setAttribute("RESOURCEID", resourceId);
		// Each field is split at its first '=', so "a=b=c" gives field a with value "b=c". A field
		// without '=' makes indexOf return -1, and substring(0, -1) then throws.
		for (String field : fields) {
			ci.addField(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		}
		ConfigurationItemComposite composite = new ConfigurationItemComposite(ciType, Operation.add);
		composite.add(ci);
		return composite;
	}

	/**
	 * Builds the request with the factory's generator and sends it, the same path the note test
	 * uses.
	 */
	HelpDeskResponse admin(AdminOperationObject adminOperation) {
		return factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(adminOperation));
	}
}
