package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the on-premise help desk's two V3 CMDB servlets (the SDPV3 flavour with
 * isSdpIntegV3CMDB), which can't be had here. IntegrationRuleServlet keeps the devices a
 * monitoring tool syncs, by the tool's resource id, each with the CI id the help desk gave it;
 * IntegrationRelationshipServlet keeps the relationships between those devices. The key comes as
 * the Authtoken header, the data as the input_data parameter. A wrong key is HTTP 401; every
 * other reply is HTTP 200 with the outcome in response_status (2000 success, 4000 failed).
 */
public class CmdbV3Servlets implements HttpHandler {

	private final String key;
	private long lastCiId = 5000;
	private long lastRelationshipId = 0;
	/** device_info by resource id, with its ciid and device_type. */
	private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
	/** Each: id, source and destination (resource ids), their ciids and the type. */
	private final List<JSONObject> relationships = new ArrayList<JSONObject>();

	public CmdbV3Servlets(String key) {
		this.key = key;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ApiV3.Reply reply;
		try {
			ApiV3.Call call = new ApiV3.Call(exchange);
			if (!key.equals(call.header("Authtoken"))) {
				reply = ApiV3.failed(401, ApiV3.message(4002, "UNAUTHORISED"));
			} else {
				synchronized (this) {
					reply = exchange.getRequestURI().getPath().endsWith("IntegrationRuleServlet") ? device(call) : relationship(call);
				}
			}
		} catch (Exception e) {
			reply = failed(String.valueOf(e.getMessage()));
		}
		ApiV3.send(exchange, reply);
	}

	/**
	 * POST device_info (and meta_info): adds the device, or updates the one with that id; POST
	 * to_be_deleted: deletes the devices named, with their relationships.
	 */
	private ApiV3.Reply device(ApiV3.Call call) {
		JSONObject input = call.input();
		if (input.has("device_info")) {
			JSONObject device = input.getJSONObject("device_info");
			JSONObject known = devices.get(device.getString("id"));
			device.put("ciid", known != null ? known.getString("ciid") : String.valueOf(++lastCiId));
			device.put("device_type", input.optJSONObject("meta_info", new JSONObject()).optString("device_type"));
			devices.put(device.getString("id"), device);
			return success(new JSONObject().put("ciid", device.getString("ciid")));
		}
		Object named = input.opt("to_be_deleted");
		JSONArray toDelete = named instanceof JSONArray ? (JSONArray) named : new JSONArray().put(named);
		int deleted = 0;
		for (int i = 0; named != null && i < toDelete.length(); i++) {
			String id = toDelete.getJSONObject(i).getString("id");
			if (devices.remove(id) != null) {
				deleted++;
				relationships.removeIf(r -> id.equals(r.getString("source")) || id.equals(r.getString("destination")));
			}
		}
		return deleted > 0 ? success(new JSONObject()) : failed("No device found to delete");
	}

	/**
	 * POST: links the source device to the destination device (both must be known); an existing
	 * link is answered with its id and "Already relationship is available for the devices".
	 * DELETE: removes the links of that type to the destination from the source ("*": any).
	 */
	private ApiV3.Reply relationship(ApiV3.Call call) {
		JSONObject link = call.input().optJSONObject("integration_relationship");
		if (link == null) {
			return failed("integration_relationship is mandatory");
		}
		String source = link.getJSONObject("source_device").getString("id");
		String destination = link.getJSONObject("destination_device").getString("id");
		String type = link.getJSONObject("relationship_type").getString("name");
		if ("DELETE".equals(call.method)) {
			JSONObject removed = null;
			for (Iterator<JSONObject> it = relationships.iterator(); it.hasNext();) {
				JSONObject r = it.next();
				if (destination.equals(r.getString("destination")) && type.equals(r.getString("type")) && ("*".equals(source) || source.equals(r.getString("source")))) {
					it.remove();
					removed = r;
				}
			}
			return removed == null ? failed("No relationship is defined for the devices")
					: success(new JSONObject().put("source_instance_id", removed.getLong("source_instance_id")).put("destination_instance_id", removed.getLong("destination_instance_id")));
		}
		if (!devices.containsKey(source) || !devices.containsKey(destination)) {
			return failed("Device not found");
		}
		for (JSONObject r : relationships) {
			if (source.equals(r.getString("source")) && destination.equals(r.getString("destination")) && type.equals(r.getString("type"))) {
				return success(new JSONObject().put("id", r.getLong("id")).put("message", new JSONArray().put(new JSONObject().put("message", "Already relationship is available for the devices"))));
			}
		}
		JSONObject r = new JSONObject().put("id", ++lastRelationshipId).put("source", source).put("destination", destination).put("type", type)
				.put("source_instance_id", Long.parseLong(devices.get(source).getString("ciid")))
				.put("destination_instance_id", Long.parseLong(devices.get(destination).getString("ciid")));
		relationships.add(r);
		return success(new JSONObject().put("id", r.getLong("id")).put("source_instance_id", r.getLong("source_instance_id"))
				.put("destination_instance_id", r.getLong("destination_instance_id")));
	}

	/** HTTP 200 with response_status 2000 "success" and the given members. */
	private static ApiV3.Reply success(JSONObject members) {
		return new ApiV3.Reply(200, new JSONObject().put("response_status", members.put("status_code", 2000).put("status", "success")));
	}

	/** HTTP 200 with response_status 4000 "failed" and the message. */
	private static ApiV3.Reply failed(String message) {
		return new ApiV3.Reply(200, new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed")
				.put("message", new JSONArray().put(new JSONObject().put("message", message)))));
	}
}
