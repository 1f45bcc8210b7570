package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands for the MSP desk's v1 admin API: GET /sdpapi/admin/{account,techgroup,site} with the key
 * in the TECHNICIAN_KEY header, format=json and the input as data={"operation":{"details":{..}}}.
 * It answers {"operation":{"result":{"status","message"},"details":[..]}} from its seeded rows,
 * filtered by the details sent (techgroup by accountname and sitename, which it requires; site by
 * account); a wrong key gets 401 with status "Failed".
 */
class AdminV1 implements HttpHandler {

	private final String key;
	private final Map<String, JSONArray> rows = new HashMap<String, JSONArray>();

	AdminV1(String key) {
		this.key = key;
		rows.put("account", new JSONArray().put(row("accountid", "1", "accountname", "Acme")).put(row("accountid", "2", "accountname", "Globex")));
		rows.put("site", new JSONArray().put(row("siteid", "11", "sitename", "HQ", "accountname", "Acme")).put(row("siteid", "12", "sitename", "Branch", "accountname", "Globex")));
		rows.put("techgroup", new JSONArray().put(row("groupid", "21", "groupname", "Network Team", "accountname", "Acme", "sitename", "HQ"))
				.put(row("groupid", "22", "groupname", "Desktop Team", "accountname", "Acme", "sitename", "Branch")));
	}

	private static JSONObject row(String... keyValues) {
		JSONObject row = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		return row;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().substring("/sdpapi/admin/".length());
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		JSONObject details = params.containsKey("data") ? new JSONObject(params.get("data")).getJSONObject("operation").optJSONObject("details") : null;
		details = details == null ? new JSONObject() : details;
		if (!key.equals(exchange.getRequestHeaders().getFirst("TECHNICIAN_KEY"))) {
			reply(exchange, 401, "Failed", "Invalid API key received", null);
		} else if (!rows.containsKey(operation) || !"json".equals(params.get("format"))) {
			reply(exchange, 404, "Failed", "Invalid URL", null);
		} else if ("techgroup".equals(operation) && !details.has("accountname")) {
			reply(exchange, 404, "Failed", "Mandatory element 'accountname' not found", null);
		} else {
			Map<String, String> filter = new HashMap<String, String>();
			filter.put("accountname", "site".equals(operation) ? details.optString("account", null) : details.optString("accountname", null));
			filter.put("sitename", details.optString("sitename", null));
			JSONArray found = new JSONArray();
			for (Object row : rows.get(operation)) {
				boolean matches = true;
				for (Map.Entry<String, String> f : filter.entrySet()) {
					matches &= f.getValue() == null || f.getValue().equals(((JSONObject) row).optString(f.getKey(), null));
				}
				if (matches) {
					found.put(row);
				}
			}
			reply(exchange, 200, "Success", "Details fetched successfully", found);
		}
	}

	private static void reply(HttpExchange exchange, int code, String status, String message, JSONArray details) throws IOException {
		JSONObject operation = new JSONObject().put("result", new JSONObject().put("status", status).put("message", message));
		byte[] body = new JSONObject().put("operation", details == null ? operation : operation.put("details", details)).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
