// Stand-in for the outside HTTP client (com.manageengine.eum.*), which is not available; a small
// working replacement on java.net.http, written from what the callers in this library use.
package com.manageengine.eum.util;

import com.manageengine.eum.url.datacollection.URLDataCollector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Form-style requests to host:port/path. The method codes and the result map are those of
 * {@link URLDataCollector}, which sends the request. The object can be reused: getData does not
 * change what was set.
 */
public class URLDatacollectorUtil {

	private boolean encoded = false;
	private String method = "G";
	private Map<String, String> formData;
	private Map<String, String> headers;

	// The flag is not used by anything the callers rely on.
	public URLDatacollectorUtil(boolean checkWebUrl) {
	}

	// true: the form values are already URL-encoded and are sent as given.
	public void encodedPostPayload(boolean encoded) {
		this.encoded = encoded;
	}

	public void setFormSubmissionData(String method, Map<String, String> params) {
		this.method = method;
		this.formData = params;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public HashMap<String, Object> getData(String host, int port, boolean ssl, String user, String pwd, String urlPath,
			boolean isProxy, Properties proxyProps) throws InterruptedException {
		Properties config = new Properties();
		config.put("a", (ssl ? "https" : "http") + "://" + host + ":" + port + urlPath);
		config.put("m", method);
		StringBuilder data = new StringBuilder();
		if (formData != null) {
			for (Map.Entry<String, String> e : formData.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (data.length() > 0) {
					data.append('&');
				}
				data.append(e.getKey()).append('=').append(encoded ? e.getValue() : URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
		}
		config.put("PD", data.toString());
		config.put("encodedPostPayload", Boolean.TRUE);
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (names.length() > 0) {
					names.append("_sep_");
					values.append("_sep_");
				}
				names.append(e.getKey());
				values.append(e.getValue());
			}
		}
		if (names.length() > 0) {
			config.put("hn", names.toString());
			config.put("hv", values.toString());
		}
		if (user != null && !user.isEmpty()) {
			config.put("un", user);
			config.put("ps", pwd == null ? "" : pwd);
		}
		if (isProxy && proxyProps != null) {
			config.put("isProxyRequired", "true");
			putIfSet(config, "proxyHost", proxyProps.getProperty("host"));
			putIfSet(config, "proxyPort", proxyProps.getProperty("port"));
			putIfSet(config, "proxyUsername", proxyProps.getProperty("username"));
			putIfSet(config, "proxyPassword", proxyProps.getProperty("password"));
		}
		return new URLDataCollector().startDatacollection(config);
	}

	private static void putIfSet(Properties config, String key, String value) {
		if (value != null) {
			config.put(key, value);
		}
	}
}
