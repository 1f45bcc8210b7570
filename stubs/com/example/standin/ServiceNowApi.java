/*
 * Serves Table API and CMDB meta calls from in-memory lists of JSON rows, one list per table,
 * seeded at construction.
 */
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ServiceNow REST API under /api/now, which can't be had here: the Table API
 * (/api/now/[v1|v2/]table/TABLE[/SYS_ID]) over incidents, the admin tables (sys_choice,
 * sys_user, sys_user_group, sys_user_grmember, cmdb_rel_type, seeded with a few rows), CI
 * classes (sys_db_object, sys_dictionary) and their CI records, cmdb_rel_ci; and the CMDB meta
 * API (/api/now/[v1/]cmdb/meta/CLASS). Basic auth (user and key) or "Bearer KEY". A v1 list read
 * that matches nothing answers 404 "No Record found", a v2 one 200 with no rows; reference
 * columns go out as {"link","value"}.
 */
public class ServiceNowApi implements HttpHandler {

	private static final Pattern TERM = Pattern.compile("([a-z_.0-9]+)(=|IN)(.*)");
	/** Reference columns (TABLE.COLUMN) and the table they point to. */
	private static final Map<String, String> REFERENCES = new HashMap<String, String>();
	static {
		REFERENCES.put("cmdb_rel_ci.parent", "cmdb_ci");
		REFERENCES.put("cmdb_rel_ci.child", "cmdb_ci");
		REFERENCES.put("cmdb_rel_ci.type", "cmdb_rel_type");
		REFERENCES.put("sys_user_grmember.user", "sys_user");
		REFERENCES.put("sys_user_grmember.group", "sys_user_group");
		REFERENCES.put("incident.assignment_group", "sys_user_group");
		REFERENCES.put("incident.assigned_to", "sys_user");
		REFERENCES.put("incident.cmdb_ci", "cmdb_ci");
	}

	private final String basic;
	private final String bearer;
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private int incidentNumber = 10000;

	public ServiceNowApi(String user, String key) {
		basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + key).getBytes(StandardCharsets.UTF_8));
		bearer = "Bearer " + key;
		seed("sys_choice", "name,element,value,label,dependent_value,inactive", "incident,category,software,Software,,false",
				"incident,category,network,Network,,false", "incident,subcategory,email,Email,software,false",
				"incident,subcategory,vpn,VPN,network,false", "incident,urgency,1,1 - High,,false", "incident,urgency,2,2 - Medium,,false",
				"incident,urgency,3,3 - Low,,false", "incident,incident_state,1,New,,false", "incident,incident_state,2,In Progress,,false",
				"incident,incident_state,7,Closed,,false");
		seed("sys_user_group", "name", "Service Desk", "Network");
		seed("sys_user", "user_name,name,email", "beth.anglin,Beth Anglin,beth.anglin@example.com", "don.goodliffe,Don Goodliffe,don.goodliffe@example.com");
		seed("sys_user_grmember", "group,user", tables.get("sys_user_group").get(0).getString("sys_id") + ","
				+ tables.get("sys_user").get(0).getString("sys_id"));
		seed("cmdb_rel_type", "name,parent_descriptor,child_descriptor", "Depends on::Used by,Depends on,Used by", "Runs on::Runs,Runs on,Runs");
		// super_class holds the parent's name here, whereas ServiceNow keeps a reference to the
		// parent's sys_db_object row.
		seed("sys_db_object", "name,label,super_class", "cmdb_ci,Configuration Item,", "cmdb_ci_appl,Application,cmdb_ci");
		seed("sys_dictionary", "name,element,column_label,internal_type,max_length", "cmdb_ci,name,Name,string,255",
				"cmdb_ci_appl,version,Version,string,40");
		seed("incident", "");
		seed("cmdb_rel_ci", "");
	}

	private void seed(String table, String columns, String... rows) {
		tables.put(table, new ArrayList<JSONObject>());
		for (String row : rows) {
			JSONObject record = new JSONObject();
			String[] values = row.split(",", -1);
			for (int i = 0; i < values.length; i++) {
				record.put(columns.split(",")[i], values[i]);
			}
			insert(table, record);
		}
	}

	private JSONObject insert(String table, JSONObject record) {
		record.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
		record.put("sys_created_on", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if ("incident".equals(table)) {
			record.put("number", "INC00" + (++incidentNumber));
			record.put("incident_state", record.optString("incident_state", "1"));
		}
		rows(table).add(record);
		return record;
	}

	/** The rows of a table, or null for no such table; a CI class's table is made on first use. */
	private List<JSONObject> rows(String table) {
		// Each CI class keeps its own rows, so reading cmdb_ci misses rows of child classes such
		// as cmdb_ci_appl, unlike ServiceNow, whose parent-table reads include them.
		if (!tables.containsKey(table) && find("sys_db_object", "name", table) != null) {
			tables.put(table, new ArrayList<JSONObject>());
		}
		return tables.get(table);
	}

	private JSONObject find(String table, String column, String value) {
		for (JSONObject row : tables.get(table)) {
			if (value.equals(row.optString(column))) {
				return row;
			}
		}
		return null;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (!basic.equals(auth) && !bearer.equals(auth)) {
				send(exchange, 401, error("User Not Authenticated", "Required to provide Auth information"));
				return;
			}
			List<String> path = new ArrayList<String>(Arrays.asList(exchange.getRequestURI().getPath().replaceAll("^/api/now/?|/+$", "").split("/")));
			boolean v1 = "v1".equals(path.get(0));
			if (path.get(0).matches("v\\d+")) {
				path.remove(0);
			}
			Map<String, String> query = new HashMap<String, String>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			if (path.size() == 3 && "cmdb".equals(path.get(0)) && "meta".equals(path.get(1))) {
				meta(exchange, path.get(2));
				return;
			}
			List<JSONObject> rows = path.size() >= 2 && "table".equals(path.get(0)) ? rows(path.get(1)) : null;
			if (rows == null) {
				send(exchange, 400, error("Invalid table " + (path.size() >= 2 ? path.get(1) : ""), "Requested URI does not represent any resource"));
				return;
			}
			String table = path.get(1);
			String method = exchange.getRequestMethod();
			// Paging parameters, sysparm_display_value and the X-Total-Count header are not
			// supported here, so every match comes back in one reply.
			if (path.size() == 2 && "GET".equals(method)) {
				JSONArray result = new JSONArray();
				for (JSONObject row : rows) {
					if (matches(row, query.get("sysparm_query"))) {
						result.put(render(base, table, row, query.get("sysparm_fields")));
					}
				}
				if (result.length() == 0 && v1) {
					send(exchange, 404, error("No Record found", "Records matching query not found. Check query parameter or offset parameter"));
				} else {
					send(exchange, 200, new JSONObject().put("result", result));
				}
				return;
			}
			if (path.size() == 2 && "POST".equals(method)) {
				JSONObject record = insert(table, strings(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
				send(exchange, 201, new JSONObject().put("result", render(base, table, record, null)));
				return;
			}
			JSONObject record = path.size() == 3 ? find(table, "sys_id", path.get(2)) : null;
			if (record == null) {
				send(exchange, 404, error("No Record found", "Record doesn't exist or ACL restricts the record retrieval"));
			} else if ("DELETE".equals(method)) {
				rows.remove(record);
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			} else {
				if ("PUT".equals(method) || "PATCH".equals(method)) {
					JSONObject changes = strings(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
					for (String column : changes.keySet()) {
						record.put(column, changes.get(column));
					}
				}
				send(exchange, 200, new JSONObject().put("result", render(base, table, record, query.get("sysparm_fields"))));
			}
		} catch (Exception e) {
			send(exchange, 500, error(String.valueOf(e), ""));
		}
	}

	/** The class with its parent and the columns of it and its parents; 400 for no such class. */
	private void meta(HttpExchange exchange, String className) throws IOException {
		JSONObject ciClass = find("sys_db_object", "name", className);
		if (ciClass == null) {
			send(exchange, 400, error("Invalid class name " + className, "Class does not exist"));
			return;
		}
		JSONArray attributes = new JSONArray();
		for (JSONObject c = ciClass; c != null; c = find("sys_db_object", "name", c.optString("super_class"))) {
			for (JSONObject column : tables.get("sys_dictionary")) {
				if (c.getString("name").equals(column.optString("name"))) {
					attributes.put(new JSONObject().put("element", column.optString("element")).put("label", column.optString("column_label"))
							.put("type", column.optString("internal_type")).put("max_length", column.optString("max_length")));
				}
			}
		}
		// Only name, label, parent and attributes are returned, fewer fields than ServiceNow's
		// CMDB meta API gives.
		send(exchange, 200, new JSONObject().put("result", new JSONObject().put("name", className).put("label", ciClass.optString("label"))
				.put("parent", ciClass.optString("super_class")).put("attributes", attributes)));
	}

	/** Terms joined by ^: COLUMN=VALUE or COLUMNINV1,V2; ORDERBY terms are ignored. */
	private static boolean matches(JSONObject row, String query) {
		// Terms the pattern cannot parse, such as ^OR, != or LIKE, are skipped and filter nothing,
		// and ORDERBY leaves rows in insertion order, whereas ServiceNow applies both.
		for (String term : query == null ? new String[0] : query.split("\\^")) {
			Matcher matcher = TERM.matcher(term);
			if (!term.startsWith("ORDERBY") && matcher.matches()) {
				String value = row.optString(matcher.group(1));
				if ("=".equals(matcher.group(2)) ? !value.equals(matcher.group(3)) : !Arrays.asList(matcher.group(3).split(",")).contains(value)) {
					return false;
				}
			}
		}
		return true;
	}

	private static JSONObject render(String base, String table, JSONObject row, String fields) {
		JSONObject out = new JSONObject();
		for (String column : row.keySet()) {
			if (fields == null || Arrays.asList(fields.split(",")).contains(column)) {
				String refTable = REFERENCES.get(table + "." + column);
				String value = row.getString(column);
				out.put(column, refTable == null || value.isEmpty() ? value
						: new JSONObject().put("link", base + "/api/now/table/" + refTable + "/" + value).put("value", value));
			}
		}
		return out;
	}

	/** The Table API keeps every value as a string. */
	private static JSONObject strings(JSONObject body) {
		JSONObject out = new JSONObject();
		for (String column : body.keySet()) {
			out.put(column, String.valueOf(body.get(column)));
		}
		return out;
	}

	private static JSONObject error(String message, String detail) {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("detail", detail)).put("status", "failure");
	}

	private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
