package com.example.cmdb;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.constants.HelpDeskConstants.AdminOperation;
import com.me.helpdesk.constants.HelpDeskConstants.CITypeOperation;
import com.me.helpdesk.constants.HelpDeskConstants.Operation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketNotesOperation;
import com.me.helpdesk.constants.HelpDeskConstants.TicketOperation;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.interfaces.HelpDesk;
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
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calling program: loads the help desk of the conf named first on the command line (a path
 * relative to the working directory) through HelpDeskConfParser and runs the job named next.
 * Usage: HelpDeskExample CONF [JOB ARGS...]; with no job it lists the handlers built. Jobs:
 * ticket-add SUBJECT [FIELD=VALUE...], ticket-update ID FIELD=VALUE..., ticket-close ID,
 * ticket-get ID, ticket-delete ID (an ID that is not a number is a ServiceNow sys_id),
 * note ID TEXT, admin OPERATION [ATTRIBUTE=VALUE...], ci-add TYPE NAME RESOURCEID [FIELD=VALUE...]
 * (added, or updated when the help desk has it; a field rel:TYPE=CHILDID registers a
 * relationship of the CI, sent after it), ci-update TYPE ID NAME [FIELD=VALUE...],
 * ci-delete TYPE ID, ci-type OPERATION TYPE [PARENTTYPE], ci-attribute TYPE FIELD LABEL,
 * rel-add PARENTID CHILDID TYPEID (an existing relationship gets the type), rel-delete PARENTID
 * CHILDID ID (an id of a CI or relationship that is not a number is a ServiceNow sys_id).
 * SDPV3: the CI ids are resource ids (in XML CMDB mode, -DisSdpIntegV3CMDB=false, CI names) and
 * a TYPEID, also in rel-delete, is the relationship type's name.
 * SDPOD and MSP cloud: ci-type-add TYPE PARENTTYPE [FIELDKEY=LABEL...] (the missing type chain
 * and its fields), bulk-import TYPE NAME[,NAME...] [NAME:RELATIONSHIP:NAME...] (a zip upload of
 * the CIs, then of the relationships between them; the upload needs -Dstandin.oauth=true);
 * ci-add takes CUSTOMER_ID=ID as the CI's customer (MSP cloud), ci-delete deletes the CIs of
 * the comma-separated ID, and rel-delete takes the source CI's type as CITYPE.
 * MSP desk: admin account, techgroup (ACCOUNTID=NAME [SITEID=NAME]) and site (ACCOUNTID=NAME)
 * go to the v1 admin API, the other operations (e.g. subcategories CATEGORYID=ID) to v3.
 */
public class HelpDeskExample {

	public static void main(String[] args) throws Exception {
		System.setProperty("cmdb.xml.path", args[0]);
		HelpDesk helpDesk = HelpDeskConfParser.getHelpDesk();
		HelpDeskFactory factory = helpDesk.getHelpDeskFactory();
		String job = args.length > 1 ? args[1] : "handlers";
		switch (job) {
		case "handlers":
			System.out.println("MEDIATOR: " + factory.getMediator());
			System.out.println("DAO: " + factory.getConsoleCMDBDAO());
			System.out.println("REQUESTHANDLER: " + factory.getRequestHandler());
			System.out.println("REQOBJGENERATOR: " + factory.getReqObjGenerator());
			System.out.println("TICKETHANDLER: " + factory.getTicketHandler());
			System.out.println("CONFIGURATIONITEMHANDLER: " + factory.getCIHandler());
			System.out.println("CONFIGURATIONITEMTYPEHANDLER: " + factory.getCITypeHandler());
			System.out.println("CIRELATIONSHIPHANDLER: " + factory.getCIRelationShiphandler());
			break;
		case "ticket-add":
			Ticket ticket = new Ticket(TicketOperation.ADD_REQUEST);
			ticket.setSubject(args[2]);
			print(factory.getTicketHandler().addTicket(withFields(ticket, args, 3)));
			break;
		case "ticket-update":
			print(factory.getTicketHandler().updateTicket(withFields(ticket(TicketOperation.EDIT_REQUEST, args[2]), args, 3)));
			break;
		case "ticket-close":
			print(factory.getTicketHandler().closeTicket(ticket(TicketOperation.CLOSE_REQUEST, args[2])));
			break;
		case "ticket-get":
			print(factory.getTicketHandler().handleTicket(ticket(TicketOperation.GET_REQUEST, args[2])));
			break;
		case "ticket-delete":
			print(factory.getTicketHandler().deleteTicket(ticket(TicketOperation.DELETE_REQUEST, args[2])));
			break;
		case "note":
			TicketNotes notes = new TicketNotes(TicketNotesOperation.ADD_NOTE, args[2]);
			notes.setNotes(args[3]);
			print(factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(notes)));
			break;
		case "admin":
			AdminOperationObject adminOperation = new AdminOperationObject(AdminOperation.valueOf(args[2]));
			for (int i = 3; i < args.length; i++) {
				adminOperation.setAttribute(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			}
			print(factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(adminOperation)));
			break;
		case "ci-add":
			ConfigurationItemComposite added = ciComposite(Operation.add, args[2], args[3], args, 5);
			added.getCis().get(0).setAttribute("RESOURCEID", Integer.valueOf(args[4]));
			if (added.getCis().get(0).getFields().containsKey("CUSTOMER_ID")) {
				added.getCis().get(0).setAttribute("CUSTOMER_ID", added.getCis().get(0).getFields().remove("CUSTOMER_ID"));
			}
			added.getCis().get(0).setAttribute("SUBGROUP", args[2]);
			registerRelationShips(added.getCis().get(0), args[4]);
			print(factory.getCIHandler().addCIComposite(added));
			System.out.println("DAO: " + factory.getConsoleCMDBDAO());
			break;
		case "ci-update":
			ConfigurationItemComposite updated = ciComposite(Operation.update, args[2], args[4], args, 5);
			updated.getCis().get(0).setAttribute("CIID", id(args[3]));
			print(factory.getCIHandler().updateCIComposite(updated));
			break;
		case "ci-delete":
			ConfigurationItemComposite deleted = ciComposite(Operation.delete, args[2], args[3], args, 4);
			deleted.getCis().get(0).setAttribute("CIID", id(args[3]));
			deleted.setAttribute("ids", args[3]);
			deleted.getCis().get(0).setAttribute("RESOURCEID", args[3]);
			print(factory.getCIHandler().deleteCIComposite(deleted));
			break;
		case "ci-type":
			ConfigurationItemType ciType = new ConfigurationItemType(args[3]);
			ciType.setOperation(CITypeOperation.valueOf(args[2]));
			if (args.length > 4) {
				ciType.setParentCIType(new ConfigurationItemType(args[4]));
			}
			print(factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(ciType)));
			break;
		case "ci-attribute":
			CITypeAttributeComposite attributes = new CITypeAttributeComposite(args[2]);
			attributes.addCITypeAttribute(new CITypeAttribute(args[3], args[4], HelpDeskConstants.SINGLE_LINE));
			print(factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(attributes)));
			break;
		case "rel-add":
			print(factory.getCIRelationShiphandler().addCIRelationShip(relationShip(Operation.add, args[2], args[3], args[4])));
			System.out.println("DAO: " + factory.getConsoleCMDBDAO());
			break;
		case "rel-delete":
			CIRelationShip toDelete = relationShip(Operation.delete, args[2], args[3], args[4]);
			toDelete.setAttribute("CITYPE", args.length > 5 ? args[5] : null);
			print(factory.getCIRelationShiphandler().deleteCIRelationShip(toDelete));
			System.out.println("DAO: " + factory.getConsoleCMDBDAO());
			break;
		case "ci-type-add":
			ConfigurationItemType newType = new ConfigurationItemType(args[2]);
			newType.setParentCIType(new ConfigurationItemType(args[3]));
			for (int i = 4; i < args.length; i++) {
				newType.addCITypeAttribute(new CITypeAttribute(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1), HelpDeskConstants.SINGLE_LINE));
			}
			ConsoleMediator.addConfigurationItemType(newType);
			print(factory.getCITypeHandler().addConfigurationItemType(newType));
			break;
		case "bulk-import":
			ConfigurationItemComposite toImport = new ConfigurationItemComposite(args[2], Operation.add);
			String[] names = args[3].split(",");
			for (int i = 0; i < names.length; i++) {
				ConfigurationItem ci = new ConfigurationItem(names[i], args[2], Operation.add);
				ci.setAttribute("RESOURCEID", Long.valueOf(i + 1));
				toImport.add(ci);
			}
			HelpDeskResponse[] ciJob = importCIs(factory, toImport);
			print(ciJob[2]);
			Map<String, String> ids = importedIds(ciJob[2]);
			List<CIRelationShip> toRelate = new ArrayList<CIRelationShip>();
			for (int i = 4; i < args.length; i++) {
				String[] relation = args[i].split(":");
				CIRelationShip ciRelationShip = relationShip(Operation.add, ids.get(relation[0]), ids.get(relation[2]), relation[1]);
				ciRelationShip.setAttribute("CITYPE", args[2]);
				ciRelationShip.setAttribute("JSON_NAME", args[i]);
				toRelate.add(ciRelationShip);
			}
			if (!toRelate.isEmpty()) {
				print(importRelationships(factory, toRelate)[2]);
				System.out.println("DAO: " + factory.getConsoleCMDBDAO());
			}
			break;
		default:
			System.err.println("Unknown job: " + job);
			System.exit(2);
		}
	}

	/**
	 * The ticket's id is also its sys id, which the MSP cloud addresses tickets by.
	 */
	static Ticket ticket(TicketOperation operation, String id) throws Exception {
		Ticket ticket = id.matches("\\d+") ? new Ticket(operation, Long.parseLong(id)) : new Ticket(operation, id);
		ticket.setSysId(id);
		return ticket;
	}

	/**
	 * Bulk import of CIs: builds their add or update requests (getHelpDeskRequest), zips their
	 * input, uploads the zip, then polls the job and reads its import history.
	 *
	 * @return the upload, poll and history responses
	 */
	public static HelpDeskResponse[] importCIs(HelpDeskFactory factory, ConfigurationItemComposite cis) throws Exception {
		cis.setAttribute("CI_TYPE_OBJ", factory.getMediator().getConfigurationItemType(cis));
		ConfigurationItemComposite job = new ConfigurationItemComposite(cis.getCiType(), Operation.zipUpload);
		job.setAttribute("FILE_PATH", zip(factory.getCIHandler().getHelpDeskRequest(cis).values(), HelpDeskConstants.SDPCLOUD_ZIP_FILE_DIRECTORY));
		HelpDeskResponse upload = factory.getRequestHandler().sendMultiPartRequest(factory.getReqObjGenerator().getHDRequest(job));
		job.setAttribute("JOB_ID", upload.getRecords().get(0).getAttribute("id"));
		job.setOperation(Operation.zipPoll);
		HelpDeskResponse poll = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(job));
		job.setOperation(Operation.zipImportHistory);
		return new HelpDeskResponse[] { upload, poll, factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(job)) };
	}

	/**
	 * Bulk import of relationships, as importCIs; when every one is imported, the DAO keeps them.
	 */
	public static HelpDeskResponse[] importRelationships(HelpDeskFactory factory, List<CIRelationShip> ciRelationShips) throws Exception {
		List<HelpDeskRequest> requests = new ArrayList<HelpDeskRequest>();
		for (CIRelationShip ciRelationShip : ciRelationShips) {
			requests.addAll(factory.getCIRelationShiphandler().getCIRelationShipRequests(ciRelationShip).values());
		}
		CIRelationShip job = new CIRelationShip(null, null, Operation.zipUpload);
		job.setAttribute("FILE_PATH", zip(requests, HelpDeskConstants.SDPCLOUD_RELATIONSHIP_ZIP_FILE_DIRECTORY));
		HelpDeskResponse upload = factory.getRequestHandler().sendMultiPartRequest(factory.getReqObjGenerator().getHDRequest(job));
		job = new CIRelationShip(null, null, Operation.zipPoll);
		job.setAttribute("JOB_ID", upload.getRecords().get(0).getAttribute("id"));
		HelpDeskResponse poll = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(job));
		job.setOperation(Operation.zipImportHistory);
		HelpDeskResponse history = factory.getRequestHandler().sendRequest(factory.getReqObjGenerator().getHDRequest(job));
		if (importedIds(history).size() == ciRelationShips.size()) {
			for (CIRelationShip ciRelationShip : ciRelationShips) {
				for (RelatedCIs relatedCIs : ciRelationShip.getRelatedCIsMap().values()) {
					for (Map<String, String> relatedCI : relatedCIs.getRelatedCIs().values()) {
						factory.getConsoleCMDBDAO().addOrUpdateRelationship(ciRelationShip.getCiID(), relatedCI.get("CIID"), null, ciRelationShip.getRelationShiptype(), false);
					}
				}
			}
		}
		return new HelpDeskResponse[] { upload, poll, history };
	}

	/**
	 * Zips the requests' input, as a JSON array of at most SDPCLOUD_JSON_MAX_COUNT per file, into
	 * zipDir/cmdb.zip.
	 *
	 * @return the zip's path
	 */
	static String zip(Collection<HelpDeskRequest> requests, String zipDir) throws IOException {
		Path zip = Files.createDirectories(Paths.get(zipDir)).resolve("cmdb.zip");
		List<HelpDeskRequest> list = new ArrayList<HelpDeskRequest>(requests);
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (int from = 0; from < list.size(); from += HelpDeskConstants.SDPCLOUD_JSON_MAX_COUNT) {
				JSONArray items = new JSONArray();
				for (HelpDeskRequest request : list.subList(from, Math.min(list.size(), from + HelpDeskConstants.SDPCLOUD_JSON_MAX_COUNT))) {
					items.put(new JSONObject(request.getInputData()));
				}
				out.putNextEntry(new ZipEntry("cmdb" + from / HelpDeskConstants.SDPCLOUD_JSON_MAX_COUNT + ".json"));
				out.write(items.toString().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zip.toString();
	}

	/**
	 * The help desk ids of what an import history shows imported, by identifier value.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> importedIds(HelpDeskResponse history) {
		Map<String, String> ids = new HashMap<String, String>();
		for (Record row : (List<Record>) history.getRecords().get(0).getAttribute("import_history")) {
			if ("success".equals(row.getAttribute("status"))) {
				ids.put((String) row.getAttribute("identifier_value"), String.valueOf(row.getAttribute("entity_id")));
			}
		}
		return ids;
	}

	static Object id(String id) {
		return id.matches("\\d+") ? Long.valueOf(id) : id;
	}

	/**
	 * A composite of one CI of the operation, with the FIELD=VALUE fields of args from index from.
	 */
	static ConfigurationItemComposite ciComposite(Operation operation, String ciType, String ciName, String[] args, int from) throws Exception {
		ConfigurationItem ci = new ConfigurationItem(ciName, ciType, operation);
		for (int i = from; i < args.length; i++) {
			ci.addField(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		ConfigurationItemComposite ciComposite = new ConfigurationItemComposite(ciType, operation);
		ciComposite.add(ci);
		return ciComposite;
	}

	/**
	 * A relationship of the parent CI to one child CI; the type (or, for a delete, the
	 * relationship's own id) is given as its relationship type.
	 */
	static CIRelationShip relationShip(Operation operation, String parentId, String childId, String type) {
		CIRelationShip ciRelationShip = new CIRelationShip(parentId, type, operation);
		ciRelationShip.setCiID(parentId);
		RelatedCIs relatedCIs = new RelatedCIs("CI");
		relatedCIs.addRelatedCI(childId, Collections.singletonMap("CIID", childId));
		ciRelationShip.setRelatedCIs("CI", relatedCIs);
		ciRelationShip.setAttribute("CREATED_BY_APM", Boolean.TRUE);
		return ciRelationShip;
	}

	/**
	 * Fields written rel:TYPE=CHILDID are no fields: each registers with the mediator a
	 * relationship of the CI (by its resource id, parentId) to the child, which the help desk gets
	 * once the CI is synced.
	 */
	static void registerRelationShips(ConfigurationItem ci, String parentId) {
		for (String field : new ArrayList<String>(ci.getFields().keySet())) {
			if (field.startsWith("rel:")) {
				ConsoleMediator.addRelationShip(parentId, relationShip(Operation.add, parentId, ci.getFields().remove(field), field.substring(4)));
			}
		}
	}

	static Ticket withFields(Ticket ticket, String[] args, int from) {
		for (int i = from; i < args.length; i++) {
			ticket.setField(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		return ticket;
	}

	static void print(HelpDeskResponse response) {
		System.out.println("status code: " + response.getStatusCode());
		System.out.println("status: " + response.getStatus());
		System.out.println("message: " + response.getMessage());
		System.out.println("records: " + response.getRecords());
	}
}
