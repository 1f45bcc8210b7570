package com.example.standin;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the help desk's /api/v3 REST API (the SDPOD, MSP cloud, MSP desk and SDPV3 flavours), which can't
 * be had here: tickets (requests) and their notes, the admin look-ups over a small seeded set of
 * rows, and the CMDB (CI types and fields, CIs, relationships, bulk import). Input comes as the
 * input_data (or ids) parameter in the query or a form body; the key as the authtoken parameter
 * or header, or the OAuth Authorization header the library sends. Ids go out as JSON strings, and every 404
 * body starts with {"response_status":{"status_code":4000 as the library expects.
 */
public class ApiV3 implements HttpHandler {

	protected static final String PREFIX = "/api/v3";
	protected static final String OAUTH = HelpDeskConstants.SDPOD_OAUTH_AUTHORIZATION_HEADER_VALUE;

	protected final String key;
	/** Plays an older help desk build (the standin.olderBuild setting): requests/_metainfo is an Invalid URL there. */
	protected final boolean olderBuild = Boolean.getBoolean("standin.olderBuild");
	private int lastId = 100;
	protected final Map<String, JSONObject> requests = new LinkedHashMap<String, JSONObject>();
	protected final Map<String, Map<String, JSONObject>> notes = new HashMap<String, Map<String, JSONObject>>();
	/** Admin look-up rows by path below /api/v3, e.g. "requests/priority". */
	protected final Map<String, Table> tables = new LinkedHashMap<String, Table>();
	/** Ticket fields that refer to a look-up row, and the table the row is in. */
	protected final Map<String, String> references = new HashMap<String, String>();
	/** The own fields of each CI type, by type id; a UDF field has "udf" true. */
	protected final Map<String, Map<String, JSONObject>> typeFields = new HashMap<String, Map<String, JSONObject>>();
	protected final JSONArray relationships = new JSONArray();

	/** Rows of one look-up, sent as a list under listKey or one row under singleKey. */
	protected static class Table {
		final String listKey;
		final String singleKey;
		final JSONArray rows;

		Table(String listKey, String singleKey, JSONArray rows) {
			this.listKey = listKey;
			this.singleKey = singleKey;
			this.rows = rows;
		}
	}

	/** One call: method, path segments below /api/v3, parameters (query and form body), body. */
	protected static class Call {
		public final HttpExchange exchange;
		public final String method;
		public final String[] path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final byte[] body;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			String rest = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("^/+|/+$", "");
			this.path = rest.isEmpty() ? new String[0] : rest.split("/");
			this.body = readAll(exchange.getRequestBody());
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** input_data as JSON (unquoted keys are read too); an empty object when there is none. */
		public JSONObject input() {
			String input = params.get("input_data");
			return input == null || input.isEmpty() ? new JSONObject() : new JSONObject(input);
		}

		public String at(int i) {
			return i < path.length ? path[i] : null;
		}
	}

	/** An HTTP code and a JSON body. */
	protected static class Reply {
		final int code;
		final String body;

		Reply(int code, Object body) {
			this.code = code;
			this.body = String.valueOf(body);
		}
	}

	public ApiV3(String key) {
		this.key = key;
		seed();
	}

	/** The look-up rows this help desk starts with. */
	protected void seed() {
		table("requests/priority", "priority", "priority", row("1", "High"), row("2", "Medium"), row("3", "Low"));
		table("requests/status", "status", "status", row("1", "Open"), row("2", "On Hold"), row("3", "Resolved"), row("4", "Closed"));
		table("requests/category", "category", "category", row("1", "Hardware"), row("2", "Software"));
		table("requests/subcategory", "subcategory", "subcategory", row("1", "Server").put("category", ref("1")), row("21", "Database").put("category", ref("2")));
		table("requests/item", "item", "item", row("111", "CPU").put("subcategory", ref("1")));
		table("requests/technician", "technician", "technician", row("7", "Ann Admin").put("support_group", ref("5")), row("8", "Bob Ops"));
		JSONArray groups = new JSONArray().put(row("5", "Network").put("site", row("3", "Main Site"))
				.put("technicians", new JSONArray().put(row("7", "Ann Admin"))));
		tables.put("requests/group", new Table("group", "group", groups));
		tables.put("groups", new Table("groups", "group", groups));
		// the MSP desk's names for the same rows
		tables.put("priorities", new Table("priorities", "priority", tables.get("requests/priority").rows));
		tables.put("technicians", new Table("technicians", "technician", tables.get("requests/technician").rows));
		tables.put("statuses", new Table("statuses", "status", tables.get("requests/status").rows));
		JSONArray fields = new JSONArray().put(new JSONObject().put("name", "subject").put("mandatory", true))
				.put(new JSONObject().put("name", "priority").put("mandatory", false)).put(new JSONObject().put("name", "description"));
		JSONArray layouts = new JSONArray().put(row("1", "technician_layout").put("sections", new JSONArray().put(new JSONObject().put("fields", fields))));
		JSONArray templates = new JSONArray().put(row("1", "Default Request").put("is_default", "true").put("is_service_template", "false").put("layouts", layouts));
		tables.put("request_templates", new Table("request_templates", "request_template", templates));
		tables.put("requests/template", new Table("template", "request_template", templates));
		table("requests/assets", "assets", "asset", row("99", "web01"));
		table("sites", "sites", "site", row("3", "Main Site").put("customer", ref("21")), row("4", "Branch").put("customer", ref("22")));
		table("customers", "customers", "customer", row("21", "Acme"), row("22", "Globex"));
		tables.put("accounts", new Table("accounts", "account", tables.get("customers").rows));
		table("categories", "categories", "category", row("1", "Hardware").put("customer", ref("21")).put("is_customer_segmented", "true")
				.put("associated_accounts", new JSONArray().put(ref("21"))).put("all_accounts", false),
				row("2", "Software").put("is_customer_segmented", "false").put("all_accounts", true));
		table("integrations", "integrations", "integration", row("1", "APM").put("is_enabled", false));
		table("portals", "portals", "portal", row("1", "itdesk").put("department_type", "ITDESK"));
		table("relationship_types", "relationship_types", "relationship_type", row("1", "Runs On").put("inverse_name", "Runs"),
				row("2", "Depends On").put("inverse_name", "Used By"));
		table("association_types", "association_types", "association_type", row("1", "Impacts"));
		for (String field : new String[] { "priority", "status", "category", "subcategory", "item", "technician", "group", "template", "site" }) {
			references.put(field, field.equals("site") ? "sites" : field.equals("template") ? "request_templates" : "requests/" + field);
		}
		references.put("customer", "customers");
		references.put("account", "customers");
		table("ci_types", "ci_types", "ci_type");
		table("cmdb", "cmdb", "cmdb");
		table("imports", "imports", "import");
		table("import_history", "import_history", "import_history");
		JSONObject ci = addType("ci", JSONObject.NULL);
		field(ci, "name", "Name", false);
		field(ci, "description", "Description", false);
		JSONObject server = addType("ci_server", typeRef(ci));
		field(server, "txt_os", "OS", true);
		field(addType("ci_windows_server", typeRef(server)), "txt_cpu", "CPU", true);
	}

	protected void table(String path, String listKey, String singleKey, JSONObject... rows) {
		JSONArray array = new JSONArray();
		for (JSONObject row : rows) {
			array.put(row);
		}
		tables.put(path, new Table(listKey, singleKey, array));
	}

	protected static JSONObject row(String id, String name) {
		return new JSONObject().put("id", id).put("name", name);
	}

	/** A row's id and name, as a field that refers to it holds them. */
	protected static JSONObject brief(JSONObject row) {
		return row("" + row.get("id"), "" + row.get("name"));
	}

	protected static JSONObject ref(String id) {
		return new JSONObject().put("id", id);
	}

	protected synchronized String nextId() {
		return String.valueOf(++lastId);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Call call = new Call(exchange);
			if (!presentedKeys(call).contains(key)) {
				reply = refuse(call);
			} else {
				synchronized (this) {
					reply = route(call);
				}
				if (reply == null) {
					reply = notFound("Invalid URL");
				}
			}
		} catch (Exception e) {
			reply = failed(400, message(4000, String.valueOf(e.getMessage())));
		}
		send(exchange, reply);
	}

	/** The keys a call carries: the authtoken parameter or header and an OAuth Authorization header. */
	protected List<String> presentedKeys(Call call) {
		List<String> keys = new ArrayList<String>();
		addIfSet(keys, call.params.get("authtoken"));
		addIfSet(keys, call.header("Authtoken"));
		String authorization = call.header("Authorization");
		if (authorization != null && authorization.startsWith(OAUTH)) {
			keys.add(authorization.substring(OAUTH.length()).trim());
		}
		return keys;
	}

	protected static void addIfSet(List<String> keys, String value) {
		if (value != null) {
			keys.add(value);
		}
	}

	/** A missing or wrong key: HTTP 401 with the "UNAUTHORISED" failure. */
	protected Reply refuse(Call call) {
		return failed(401, message(4002, "UNAUTHORISED"));
	}

	/** Picks the part of the API that serves the path; null when none does. */
	protected Reply route(Call call) throws Exception {
		String first = call.at(0);
		int length = call.path.length;
		if ("requests".equals(first) && (length == 1 || call.at(1).matches("\\d+"))) {
			return "notes".equals(call.at(2)) ? note(call) : request(call);
		}
		if ("ci_types".equals(first) && "POST".equals(call.method) && length == 1) {
			return addType(call);
		}
		if ("ci_types".equals(first) && "PUT".equals(call.method) && "_save_template".equals(call.at(2))) {
			return saveTemplate(call);
		}
		if ("udf_fields".equals(first) && "POST".equals(call.method)) {
			return addFields(call);
		}
		if ("cmdb".equals(first) && length > 1) {
			return "_metainfo".equals(call.at(2)) ? metainfo(call) : "ci_relationships".equals(call.at(3)) ? deleteRelationships(call) : saveCi(call);
		}
		if ("cmdb".equals(first) && "DELETE".equals(call.method)) {
			return deleteCis(call);
		}
		if ("imports".equals(first) && "_uploads".equals(call.at(1)) && "POST".equals(call.method)) {
			return upload(call);
		}
		return admin(call);
	}

	// ---- tickets (requests) and notes ----

	protected Reply request(Call call) {
		if (call.path.length == 1) {
			if (!"POST".equals(call.method)) {
				return null;
			}
			JSONObject fields = call.input().optJSONObject("request");
			if (fields == null || fields.optString("subject").isEmpty()) {
				return failed(400, message(4012, null).put("fields", new JSONArray().put("subject")));
			}
			JSONObject ticket = new JSONObject().put("id", nextId()).put("status", brief(findRow("requests/status", "1")));
			long now = System.currentTimeMillis();
			ticket.put("created_time", new JSONObject().put("value", String.valueOf(now)).put("display_value", new java.util.Date(now).toString()));
			Reply invalid = setFields(ticket, fields);
			if (invalid != null) {
				return invalid;
			}
			requests.put(ticket.getString("id"), ticket);
			return new Reply(201, success().put("request", ticket));
		}
		JSONObject ticket = requests.get(call.at(1));
		if (ticket == null || call.path.length > 2) {
			return notFound("Invalid URL");
		}
		if ("DELETE".equals(call.method)) {
			requests.remove(call.at(1));
			notes.remove(call.at(1));
			return new Reply(200, success());
		}
		if ("PUT".equals(call.method) || "POST".equals(call.method)) {
			JSONObject fields = call.input().optJSONObject("request");
			Reply invalid = setFields(ticket, fields == null ? new JSONObject() : fields);
			if (invalid != null) {
				return invalid;
			}
			if (fields != null && fields.has("closure_info") && !fields.optJSONObject("status", new JSONObject()).has("id")) {
				ticket.put("status", brief(findRow("requests/status", "4")));
			}
		}
		return new Reply(200, success().put("request", ticket));
	}

	/**
	 * Copies the fields onto the ticket; a field that refers to a look-up row must name a row that
	 * exists (4001 otherwise) and is stored as that row's id and name.
	 */
	protected Reply setFields(JSONObject ticket, JSONObject fields) {
		for (String name : fields.keySet()) {
			Object value = fields.get(name);
			String table = references.get(name);
			if (table != null && value instanceof JSONObject && ((JSONObject) value).has("id")) {
				JSONObject row = findRow(table, ((JSONObject) value).get("id").toString());
				if (row == null) {
					return failed(400, message(4001, null).put("field", name));
				}
				value = brief(row);
			}
			if (!(value instanceof JSONObject && ((JSONObject) value).isEmpty())) {
				ticket.put(name, value);
			}
		}
		return null;
	}

	protected Reply note(Call call) {
		if (!requests.containsKey(call.at(1))) {
			return notFound("Invalid URL");
		}
		Map<String, JSONObject> ofRequest = notes.computeIfAbsent(call.at(1), id -> new LinkedHashMap<String, JSONObject>());
		String noteId = call.at(3);
		if (noteId == null) {
			if ("POST".equals(call.method)) {
				JSONObject note = call.input().getJSONObject("request_note").put("id", nextId());
				ofRequest.put(note.getString("id"), note);
				return new Reply(201, success().put("request_note", note));
			}
			return "GET".equals(call.method) ? new Reply(200, success().put("request_notes", new JSONArray(ofRequest.values()))) : null;
		}
		JSONObject note = ofRequest.get(noteId);
		if (note == null) {
			return notFound("Invalid URL");
		}
		if ("DELETE".equals(call.method)) {
			ofRequest.remove(noteId);
			return new Reply(200, success());
		}
		if ("PUT".equals(call.method)) {
			JSONObject fields = call.input().getJSONObject("request_note");
			for (String name : fields.keySet()) {
				note.put(name, fields.get(name));
			}
		}
		return new Reply(200, success().put("request_note", note));
	}

	// ---- admin look-ups ----

	/**
	 * A table path gives its rows (filtered by the search criteria, paged); the path plus an id
	 * gives one row. Also serves the MSP cloud customer's sites and a site's groups.
	 */
	protected Reply admin(Call call) {
		String path = String.join("/", call.path);
		if ("PUT".equals(call.method) && "integrations".equals(call.at(0)) && call.path.length == 2) {
			JSONObject integration = findRow("integrations", call.at(1));
			if (integration == null) {
				return notFound("Invalid URL");
			}
			JSONObject fields = call.input().getJSONObject("integration");
			for (String name : fields.keySet()) {
				integration.put(name, fields.get(name));
			}
			return new Reply(200, success().put("integration", integration));
		}
		if (!"GET".equals(call.method)) {
			return null;
		}
		if ("technicians/loggedin_user_details".equals(path)) {
			return new Reply(200, success().put("technician", findRow("requests/technician", "7")));
		}
		JSONObject listInfo = call.input().optJSONObject("list_info", new JSONObject());
		if ("categories".equals(call.at(0)) && "subcategories".equals(call.at(2)) && call.path.length == 3) {
			return list(new Table("subcategories", "subcategory", tables.get("requests/subcategory").rows), and(listInfo, "category.id", call.at(1)));
		}
		if ("subcategories".equals(call.at(0)) && "items".equals(call.at(2)) && call.path.length == 3) {
			return list(new Table("items", "item", tables.get("requests/item").rows), and(listInfo, "subcategory.id", call.at(1)));
		}
		if ("request_templates".equals(call.at(0)) && "_mandatory_fields".equals(call.at(2)) && call.path.length == 3) {
			JSONObject template = findRow("request_templates", call.at(1));
			return template == null ? null : new Reply(200, success().put("request_template", brief(template).put("mandatory_fields", mandatoryFields(template))));
		}
		if ("customers".equals(call.at(0)) && "sites".equals(call.at(2)) && call.path.length == 3) {
			return list(tables.get("sites"), and(listInfo, "customer.id", call.at(1)));
		}
		if ("customers".equals(call.at(0)) && "_groups".equals(call.at(4)) && call.path.length == 5) {
			return list(tables.get("groups"), and(listInfo, "site.id", call.at(3)));
		}
		if ("requests/metainfo".equals(path) || "requests/_metainfo".equals(path) && !olderBuild) {
			return new Reply(200, success().put("metainfo", new JSONObject().put("fields", new JSONObject().put("udf_fields",
					new JSONObject().put("fields", new JSONObject().put("udf_sline_1", new JSONObject().put("display_name", "Environment").put("type", "string")))))));
		}
		if (tables.containsKey(path)) {
			return list(tables.get(path), listInfo);
		}
		int slash = path.lastIndexOf('/');
		Table table = slash == -1 ? null : tables.get(path.substring(0, slash));
		JSONObject row = table == null ? null : findRow(path.substring(0, slash), path.substring(slash + 1));
		return row == null ? null : new Reply(200, success().put(table.singleKey, row));
	}

	/** The fields that the template's technician layout marks mandatory. */
	protected static JSONArray mandatoryFields(JSONObject template) {
		JSONArray mandatory = new JSONArray();
		for (Object layout : template.getJSONArray("layouts")) {
			for (Object section : "technician_layout".equals(((JSONObject) layout).getString("name")) ? ((JSONObject) layout).getJSONArray("sections") : new JSONArray()) {
				for (Object field : ((JSONObject) section).getJSONArray("fields")) {
					if (((JSONObject) field).optBoolean("mandatory")) {
						mandatory.put(field);
					}
				}
			}
		}
		return mandatory;
	}

	// ---- CMDB: CI types and their fields ----

	protected JSONObject addType(String name, Object inherits) {
		JSONObject type = row(nextId(), name).put("display_name", name).put("api_plural_name", name + "s").put("inherits", inherits);
		tables.get("ci_types").rows.put(type);
		typeFields.put(type.getString("id"), new LinkedHashMap<String, JSONObject>());
		return type;
	}

	/** A CI type as a row that refers to it holds it. */
	protected static JSONObject typeRef(JSONObject parent) {
		return brief(parent).put("api_plural_name", parent.get("api_plural_name"));
	}

	protected void field(JSONObject type, String key, String displayName, boolean udf) {
		typeFields.get(type.getString("id")).put(key, new JSONObject().put("id", nextId()).put("field_key", key).put("display_name", displayName)
				.put("type", "string").put("udf", udf));
	}

	/** The type with this name or api_plural_name, or null. */
	protected JSONObject type(String name) {
		for (Object type : tables.get("ci_types").rows) {
			if (name.equals(((JSONObject) type).getString("name")) || name.equals(((JSONObject) type).getString("api_plural_name"))) {
				return (JSONObject) type;
			}
		}
		return null;
	}

	protected JSONObject parent(JSONObject type) {
		JSONObject inherits = type.optJSONObject("inherits");
		return inherits == null ? null : findRow("ci_types", inherits.getString("id"));
	}

	/** The fields of a type and of its parents, by key. */
	protected Map<String, JSONObject> fieldsOf(JSONObject type) {
		Map<String, JSONObject> fields = new LinkedHashMap<String, JSONObject>();
		for (JSONObject t = type; t != null; t = parent(t)) {
			for (JSONObject field : typeFields.get(t.getString("id")).values()) {
				fields.putIfAbsent(field.getString("field_key"), field);
			}
		}
		return fields;
	}

	/** POST ci_types: a new type under an existing parent; its api_plural_name is name + "s". */
	protected Reply addType(Call call) {
		JSONObject fields = call.input().getJSONObject("ci_type");
		JSONObject parent = findRow("ci_types", fields.getJSONObject("inherits").get("id").toString());
		if (parent == null || type(fields.getString("name")) != null) {
			return failed(400, message(4001, parent == null ? "Invalid parent CI type" : "CI type already exists").put("field", parent == null ? "inherits" : "name"));
		}
		JSONObject type = addType(fields.getString("name"), typeRef(parent));
		type.put("display_name", fields.optString("display_name", type.getString("name")));
		return new Reply(201, success().put("ci_type", type));
	}

	/** GET cmdb/{api_plural_name}/_metainfo: system fields, and the UDF fields under udf_fields. */
	protected Reply metainfo(Call call) {
		JSONObject type = type(call.at(1));
		if (type == null) {
			return notFound("Invalid URL");
		}
		JSONObject fields = new JSONObject();
		JSONObject udfFields = new JSONObject();
		for (JSONObject field : fieldsOf(type).values()) {
			(field.getBoolean("udf") ? udfFields : fields).put(field.getString("field_key"),
					new JSONObject().put("display_name", field.get("display_name")).put("type", field.get("type")));
		}
		return new Reply(200, success().put("metainfo", new JSONObject().put("fields", fields.put("udf_fields", udfFields))));
	}

	/**
	 * POST udf_fields: adds each field to its CI type (sub_module). A key the type already has
	 * fails with 4009; a key one of its child types has fails with 4008. One response_status
	 * entry per field, in order; HTTP 400 when one failed.
	 */
	protected Reply addFields(Call call) {
		JSONArray input = call.input().getJSONArray("udf_fields");
		JSONArray created = new JSONArray();
		JSONArray statuses = new JSONArray();
		for (int i = 0; i < input.length(); i++) {
			JSONObject field = input.getJSONObject(i);
			JSONObject type = type(field.getJSONObject("sub_module").getString("name"));
			String key = field.getString("field_key");
			int error = type == null ? 4001 : fieldsOf(type).containsKey(key) ? 4009 : inChildType(type, key) ? 4008 : 0;
			if (error != 0) {
				statuses.put(new JSONObject().put("status_code", 4000).put("status", "failed").put("messages", new JSONArray().put(message(error, "Field " + key + " can't be added"))));
				continue;
			}
			field(type, key, field.getString("display_name"), true);
			JSONObject stored = typeFields.get(type.getString("id")).get(key);
			stored.put("type", field.optString("field_type", "single-line"));
			created.put(new JSONObject(stored.toMap()).put("sub_module", brief(type)));
			statuses.put(new JSONObject().put("status_code", 2000).put("status", "success"));
		}
		return new Reply(created.length() == input.length() ? 200 : 400, new JSONObject().put("udf_fields", created).put("response_status", statuses));
	}

	private boolean inChildType(JSONObject type, String key) {
		for (Object other : tables.get("ci_types").rows) {
			for (JSONObject t = parent((JSONObject) other); t != null; t = parent(t)) {
				if (t == type && typeFields.get(((JSONObject) other).getString("id")).containsKey(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/** PUT ci_types/{id}/_save_template: the type's template lists its own UDF fields. */
	protected Reply saveTemplate(Call call) {
		JSONObject type = findRow("ci_types", call.at(1));
		if (type == null) {
			return notFound("Invalid URL");
		}
		JSONArray template = new JSONArray();
		for (JSONObject field : typeFields.get(type.getString("id")).values()) {
			if (field.getBoolean("udf")) {
				template.put(field.getString("field_key"));
			}
		}
		return new Reply(200, success().put("ci_type", type.put("template", template)));
	}

	// ---- CMDB: CIs, relationships, bulk import ----

	/**
	 * POST cmdb/{api_plural_name} adds a CI, PUT cmdb/{api_plural_name}/{id} updates one. The body
	 * is {type name: {name, ci_attributes, customer, ...}}; the attributes must be fields of the
	 * type (4001 otherwise), the customer one the help desk has, and a name must be new in the type.
	 */
	protected Reply saveCi(Call call) {
		JSONObject type = type(call.at(1));
		JSONObject ci = call.path.length == 3 ? findRow("cmdb", call.at(2)) : null;
		if (type == null || ("PUT".equals(call.method) != (ci != null)) || call.path.length > 3) {
			return notFound("Invalid URL");
		}
		String error = saveCi(type, ci, call.input().getJSONObject(type.getString("name")));
		return error != null ? failed(400, message(4001, error)) : new Reply(ci == null ? 201 : 200, success().put(type.getString("name"), ci != null ? ci : last(tables.get("cmdb").rows)));
	}

	/** Adds (ci null) or updates a CI from its fields; the error text, or null. */
	protected String saveCi(JSONObject type, JSONObject ci, JSONObject fields) {
		JSONObject attributes = fields.optJSONObject("ci_attributes", new JSONObject());
		for (String key : attributes.keySet()) {
			if (!fieldsOf(type).containsKey(key)) {
				return "Invalid field: " + key;
			}
		}
		JSONObject customer = fields.optJSONObject("customer");
		if (customer != null && findRow("customers", customer.get("id").toString()) == null) {
			return "Invalid customer: " + customer.get("id");
		}
		String name = fields.getString("name");
		JSONObject named = ciNamed(type, name);
		if (named != null && named != ci) {
			return "Name already exists: " + name;
		}
		if (ci == null) {
			ci = row(nextId(), name).put("ci_type", typeRef(type)).put("ci_attributes", new JSONObject());
			tables.get("cmdb").rows.put(ci);
		}
		ci.put("name", name);
		for (String key : attributes.keySet()) {
			ci.getJSONObject("ci_attributes").put(key, attributes.get(key));
		}
		if (customer != null) {
			ci.put("customer", brief(findRow("customers", customer.get("id").toString())));
		}
		if (fields.has("data_source")) {
			ci.put("data_source", fields.get("data_source"));
		}
		return null;
	}

	protected JSONObject ciNamed(JSONObject type, String name) {
		for (Object ci : tables.get("cmdb").rows) {
			if (name.equalsIgnoreCase(((JSONObject) ci).getString("name")) && type.get("id").equals(((JSONObject) ci).getJSONObject("ci_type").get("id"))) {
				return (JSONObject) ci;
			}
		}
		return null;
	}

	protected static JSONObject last(JSONArray array) {
		return array.getJSONObject(array.length() - 1);
	}

	/**
	 * DELETE cmdb?ids=9,10: removes the CIs and their relationships; one response_status entry
	 * per id, HTTP 400 when an id is unknown.
	 */
	protected Reply deleteCis(Call call) {
		JSONArray statuses = new JSONArray();
		boolean allFound = true;
		for (String id : call.params.getOrDefault("ids", "").replaceAll("[\\[\\]\" ]", "").split(",")) {
			JSONObject ci = id.isEmpty() ? null : findRow("cmdb", id);
			allFound &= ci != null;
			if (ci == null) {
				statuses.put(new JSONObject().put("status_code", 4000).put("status", "failed").put("messages", new JSONArray().put(message(4007, "Invalid id: " + id))));
				continue;
			}
			remove(tables.get("cmdb").rows, ci);
			for (int i = relationships.length() - 1; i >= 0; i--) {
				if (id.equals(ciOf(relationships.getJSONObject(i), "source")) || id.equals(ciOf(relationships.getJSONObject(i), "related_ci"))) {
					relationships.remove(i);
				}
			}
			statuses.put(new JSONObject().put("status_code", 2000).put("status", "success").put("id", id));
		}
		return new Reply(allFound ? 200 : 400, new JSONObject().put("response_status", statuses));
	}

	protected static void remove(JSONArray array, Object element) {
		for (int i = 0; i < array.length(); i++) {
			if (array.get(i) == element) {
				array.remove(i);
				return;
			}
		}
	}

	protected static String ciOf(JSONObject relationship, String end) {
		return relationship.getJSONObject(end).get("id").toString();
	}

	/**
	 * DELETE cmdb/{type}/{id}/ci_relationships?ids=TYPE: removes the CI's relationships of that
	 * relationship type; 4001 when it has none.
	 */
	protected Reply deleteRelationships(Call call) {
		JSONObject ci = findRow("cmdb", call.at(2));
		if (!"DELETE".equals(call.method) || type(call.at(1)) == null || ci == null) {
			return notFound("Invalid URL");
		}
		boolean removed = false;
		for (int i = relationships.length() - 1; i >= 0; i--) {
			JSONObject relationship = relationships.getJSONObject(i);
			if ((call.at(2).equals(ciOf(relationship, "source")) || call.at(2).equals(ciOf(relationship, "related_ci")))
					&& relationship.getJSONObject("relationship_type").getString("name").equals(call.params.get("ids"))) {
				relationships.remove(i);
				removed = true;
			}
		}
		return removed ? new Reply(200, new JSONObject().put("response_status", new JSONArray().put(new JSONObject().put("status_code", 2000).put("status", "success"))))
				: failed(400, message(4001, "No relationship " + call.params.get("ids") + " on CI " + call.at(2)));
	}

	/**
	 * POST imports/_uploads (multipart, part "filename"): imports the zip at once. Each entry holds
	 * one JSON object or an array of them: a CI as {type name: {name, ...}} (added, or updated when
	 * the type has a CI of that name) or a relationship as {source, relationship_type,
	 * related_ci}. The job and one history row per object are kept for the poll and history.
	 */
	protected Reply upload(Call call) throws IOException {
		byte[] zip = part(call, "filename");
		if (zip == null) {
			return failed(400, message(4000, "No file"));
		}
		String jobId = nextId();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				String text = new String(readAll(in), StandardCharsets.UTF_8).trim();
				JSONArray items = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
				for (int i = 0; i < items.length(); i++) {
					tables.get("import_history").rows.put(importOne(items.getJSONObject(i)).put("id", nextId()).put("job_id", ref(jobId)));
				}
			}
		}
		JSONObject job = new JSONObject().put("id", jobId).put("status", new JSONObject().put("name", "COMPLETED")).put("file_name", fileName(call, "filename"));
		tables.get("imports").rows.put(job);
		return new Reply(201, success().put("import", job));
	}

	/** Imports one object; its history row. */
	protected JSONObject importOne(JSONObject item) {
		JSONObject history = new JSONObject().put("status", "success").put("message", "");
		if (item.has("relationship_type")) {
			String name = item.getJSONObject("relationship_type").getString("name");
			boolean known = tables.get("relationship_types").rows.toList().stream().anyMatch(t -> name.equals(((Map<?, ?>) t).get("name")));
			String source = ciOf(item, "source");
			String related = item.has("related_ci") ? ciOf(item, "related_ci") : null;
			history.put("entity", "ci_relationship").put("operation", "add").put("identifier_value", source + " " + name + " " + related);
			if (!known || findRow("cmdb", source) == null || related == null || findRow("cmdb", related) == null) {
				return history.put("status", "failed").put("message", "Invalid relationship");
			}
			JSONObject relationship = new JSONObject().put("id", nextId()).put("source", ref(source)).put("related_ci", ref(related))
					.put("relationship_type", item.getJSONObject("relationship_type"));
			relationships.put(relationship);
			return history.put("entity_id", relationship.get("id"));
		}
		String typeName = item.keys().next();
		JSONObject type = type(typeName);
		JSONObject fields = item.getJSONObject(typeName);
		JSONObject ci = type == null ? null : ciNamed(type, fields.getString("name"));
		history.put("entity", typeName).put("operation", ci == null ? "add" : "update").put("identifier_value", fields.getString("name"));
		String error = type == null ? "Invalid CI type: " + typeName : saveCi(type, ci, fields);
		if (error != null) {
			return history.put("status", "failed").put("message", error);
		}
		return history.put("entity_id", ciNamed(type, fields.getString("name")).get("id"));
	}

	/** The content of the multipart part with this name, or null. */
	protected static byte[] part(Call call, String name) {
		String type = call.header("Content-Type");
		String body = new String(call.body, StandardCharsets.ISO_8859_1);
		int at = type == null || !type.contains("boundary=") ? -1 : body.indexOf("name=\"" + name + "\"");
		if (at == -1) {
			return null;
		}
		int start = body.indexOf("\r\n\r\n", at) + 4;
		int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
		return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	protected static String fileName(Call call, String name) {
		String body = new String(call.body, StandardCharsets.ISO_8859_1);
		int at = body.indexOf("filename=\"", body.indexOf("name=\"" + name + "\"")) + 10;
		return body.substring(at, body.indexOf('"', at));
	}

	/** Adds an "is" criterion to the list_info's search criteria. */
	protected static JSONObject and(JSONObject listInfo, String field, String value) {
		JSONArray criteria = new JSONArray().put(new JSONObject().put("condition", "is").put("field", field).put("value", value));
		if (listInfo.has("search_criteria")) {
			criteria.put(listInfo.get("search_criteria"));
		}
		return new JSONObject(listInfo.toMap()).put("search_criteria", criteria);
	}

	/** The rows matching list_info's search_criteria from start_index (1-based), row_count at most. */
	protected Reply list(Table table, JSONObject listInfo) {
		List<Object> matching = new ArrayList<Object>();
		for (Object row : table.rows) {
			if (!listInfo.has("search_criteria") || matches((JSONObject) row, listInfo.get("search_criteria"))) {
				matching.add(row);
			}
		}
		int start = Math.max(listInfo.optInt("start_index", 1), 1);
		int end = Math.min(matching.size(), start - 1 + listInfo.optInt("row_count", matching.size()));
		JSONArray page = new JSONArray(start - 1 < end ? matching.subList(start - 1, end) : new ArrayList<Object>());
		JSONObject reply = new JSONObject().put(table.listKey, page)
				.put("list_info", new JSONObject().put("row_count", page.length()).put("start_index", start).put("has_more_rows", end < matching.size()))
				.put("response_status", new JSONArray().put(new JSONObject().put("status_code", 2000).put("status", "success")));
		return new Reply(200, reply);
	}

	/**
	 * Search criteria: one criterion or an array of them, each {condition, field, value or
	 * values, logical_operator, children}; a criterion with "or" is or-ed with those before it.
	 */
	protected static boolean matches(JSONObject row, Object criteria) {
		if (criteria instanceof JSONObject) {
			return matchesOne(row, (JSONObject) criteria);
		}
		JSONArray array = (JSONArray) criteria;
		boolean result = true;
		for (int i = 0; i < array.length(); i++) {
			JSONObject criterion = array.getJSONObject(i);
			boolean match = matchesOne(row, criterion);
			result = i == 0 ? match : "or".equals(criterion.optString("logical_operator")) ? result || match : result && match;
		}
		return result;
	}

	private static boolean matchesOne(JSONObject row, JSONObject criterion) {
		Object value = row;
		for (String part : criterion.getString("field").split("\\.")) {
			value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
		}
		JSONArray wanted = criterion.has("values") ? criterion.getJSONArray("values") : new JSONArray().put(criterion.opt("value"));
		boolean match = false;
		// a list field (e.g. associated_accounts) matches when one of its entries does
		for (Object entry : value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value == null ? JSONObject.NULL : value)) {
			Object one = entry instanceof JSONObject ? ((JSONObject) entry).opt("id") : entry;
			for (int i = 0; one != null && one != JSONObject.NULL && i < wanted.length(); i++) {
				String want = String.valueOf(wanted.get(i));
				match |= "like".equals(criterion.optString("condition")) ? String.valueOf(one).toLowerCase().contains(want.toLowerCase())
						: String.valueOf(one).equalsIgnoreCase(want);
			}
		}
		JSONArray children = criterion.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			boolean child = matchesOne(row, children.getJSONObject(i));
			match = "or".equals(children.getJSONObject(i).optString("logical_operator")) ? match || child : match && child;
		}
		return match;
	}

	protected JSONObject findRow(String table, String id) {
		for (Object row : tables.get(table).rows) {
			if (id.equals(((JSONObject) row).optString("id"))) {
				return (JSONObject) row;
			}
		}
		return null;
	}

	// ---- replies ----

	protected static JSONObject success() {
		return new JSONObject().put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"));
	}

	/** A 404 whose body starts with the 4000 status the library reads as a failed request. */
	protected static Reply notFound(String message) {
		return failed(404, message(4007, message));
	}

	/**
	 * A failure: response_status first and status_code 4000 first within it (written by hand,
	 * since JSONObject keeps no key order), with one message.
	 */
	protected static Reply failed(int httpCode, JSONObject message) {
		return new Reply(httpCode, "{\"response_status\":{\"status_code\":4000,\"status\":\"failed\",\"messages\":[" + message + "]}}");
	}

	protected static JSONObject message(int statusCode, String text) {
		return new JSONObject().put("status_code", statusCode).put("type", "failed").put("message", text);
	}

	protected static void send(HttpExchange exchange, Reply reply) throws IOException {
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(reply.code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	protected static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
