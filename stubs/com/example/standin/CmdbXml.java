/*
 * Keeps CIs by name and relationships as plain strings in memory, and answers every call, failures
 * included, with an XML result over HTTP 200.
 */
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the on-premise help desk's XML CMDB API (the SDPV3 flavour without
 * isSdpIntegV3CMDB), which can't be had here: /api/cmdb/ci keeps CIs by name (type, id and
 * fields), /api/cmdb/cirelationships the relationships between CIs as the caller names them.
 * Form fields TECHNICIAN_KEY, format, OPERATION_NAME (add, update, delete, read) and INPUT_DATA
 * (the XML the library's adapters write). Every reply is HTTP 200 with the outcome's code in
 * result/statuscode: 200 Success, or a failure code such as 3000 no rows, 3007 wrong key, 3018 or
 * 3019 no rows to delete or update, 3024 duplicate.
 */
public class CmdbXml implements HttpHandler {

	private final String key;
	private int lastId = 300;
	/** Each CI's parameters ("CI Name", its fields) with "CI Type" and "id", by name. */
	private final Map<String, Map<String, String>> cis = new LinkedHashMap<String, Map<String, String>>();
	/** Relationships as "to CI|type|related CI". */
	private final Set<String> relationships = new LinkedHashSet<String>();

	public CmdbXml(String key) {
		this.key = key;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ApiV3.Call call = new ApiV3.Call(exchange);
		String operation = call.params.get("OPERATION_NAME");
		String reply;
		if (!key.equals(call.params.get("TECHNICIAN_KEY"))) {
			reply = result(operation, 3007, "Unable to authenticate, invalid user key is specified in the XML/request.", "");
		} else {
			try {
				Element input = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(call.params.get("INPUT_DATA").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				String path = exchange.getRequestURI().getPath();
				synchronized (this) {
					reply = path.endsWith("/ci") ? ci(operation, input) : path.endsWith("/cirelationships") ? relationship(operation, input)
							: result(operation, 3010, "Invalid URL for the requested operation.", "");
				}
			} catch (Exception e) {
				reply = result(operation, 3004, "Invalid XML/request Format.", "");
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String ci(String operation, Element input) {
		String type = text((Element) input.getElementsByTagName("citype").item(0), "name");
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		NodeList recordElements = input.getElementsByTagName("record");
		for (int i = 0; i < recordElements.getLength(); i++) {
			Map<String, String> record = new LinkedHashMap<String, String>();
			NodeList parameters = ((Element) recordElements.item(i)).getElementsByTagName("parameter");
			for (int j = 0; j < parameters.getLength(); j++) {
				record.put(text((Element) parameters.item(j), "name"), text((Element) parameters.item(j), "value"));
			}
			records.add(record);
		}
		for (Map<String, String> record : records) {
			boolean known = cis.containsKey(record.get("CI Name"));
			if ("add".equals(operation) && known) {
				return result(operation, 3024, "Duplicate record found.", "");
			}
			if ("update".equals(operation) && !known) {
				return result(operation, 3019, "No rows matched to update.", "");
			}
		}
		StringBuilder found = new StringBuilder();
		for (Map<String, String> record : records) {
			Map<String, String> ci = cis.get(record.get("CI Name"));
			if ("read".equals(operation)) {
				if (ci != null) {
					found.append("<record><value>").append(escape(ci.get("CI Name"))).append("</value><value>").append(escape(ci.get("CI Type"))).append("</value></record>");
				}
				continue;
			}
			if ("add".equals(operation)) {
				ci = record;
				ci.put("CI Type", type);
				ci.put("id", String.valueOf(++lastId));
				cis.put(ci.get("CI Name"), ci);
			} else if ("update".equals(operation)) {
				ci.putAll(record);
			} else if ("delete".equals(operation) && ci != null) {
				cis.remove(ci.get("CI Name"));
			} else {
				continue;
			}
			found.append("<ci id=\"").append(ci.get("id")).append("\">").append(escape(ci.get("CI Name"))).append("</ci>");
		}
		if (found.length() == 0) {
			return "read".equals(operation) ? result(operation, 3000, "No rows found for the specified criteria.", "")
					: "delete".equals(operation) ? result(operation, 3018, "No rows matched to delete.", "") : result(operation, 3021, "Mandatory input is empty or not found.", "");
		}
		if ("read".equals(operation)) {
			return result(operation, 200, "Successfully performed", "<Details><field-names><name>CI Name</name><name>CI Type</name></field-names><field-values>" + found + "</field-values></Details>");
		}
		return result(operation, 200, "Successfully performed", "<Details><records><success>" + found + "</success></records></Details>");
	}

	private String relationship(String operation, Element input) {
		Element relationship = (Element) input.getElementsByTagName("relationship").item(0);
		String from = text(input, "toci") + "|" + relationship.getAttribute("type") + "|";
		NodeList related = relationship.getElementsByTagName("ci");
		if (related.getLength() == 0) {
			return result(operation, 3021, "Mandatory input is empty or not found.", "");
		}
		boolean changed = false;
		for (int i = 0; i < related.getLength(); i++) {
			String link = from + related.item(i).getTextContent();
			changed |= "delete".equals(operation) ? relationships.remove(link) : relationships.add(link);
		}
		if (!changed) {
			return "delete".equals(operation) ? result(operation, 3018, "No rows matched to delete.", "") : result(operation, 3024, "Duplicate record found.", "");
		}
		return result(operation, 200, "delete".equals(operation) ? "Relationship deleted" : "Relationship added", "");
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** The reply: result with the code, "Success" for 200 and "Failure" otherwise, and the message; then the details. */
	private static String result(String operation, int code, String message, String details) {
		return "<API version=\"1.0\" locale=\"en\"><response><operation name=\"" + escape(operation) + "\"><result><statuscode>" + code + "</statuscode><status>"
				+ (code == 200 ? "Success" : "Failure") + "</status><message>" + escape(message) + "</message></result>" + details + "</operation></response></API>";
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
