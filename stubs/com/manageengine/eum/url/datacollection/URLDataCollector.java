// Stand-in for the outside HTTP client (com.manageengine.eum.*), which is not available; a small
// working replacement on java.net.http, written from what the callers in this library use.
package com.manageengine.eum.url.datacollection;

import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Properties;

/**
 * Sends one HTTP request described by a Properties config and returns "responsecode" (String),
 * "htmlresponse" (never null) and, when responsecode is "0", "errorCode" ("5301" could not
 * connect, "5110" closed without a response). A timeout gives "613".
 */
public class URLDataCollector {

	public URLDataCollector() {
	}

	public HashMap<String, Object> startDatacollection(Properties config) throws InterruptedException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		String m = get(config, "m");
		boolean json = "J".equals(m) || "J_PUT".equals(m) || "A".equals(m);
		boolean form = "P".equals(m) || "U".equals(m);
		String data = get(config, "PD");
		if (!json && data != null && !"true".equals(get(config, "encodedPostPayload"))) {
			data = encode(data);
		}
		// G and D (and anything unknown) carry the data in the query string.
		String url = get(config, "a");
		if (!json && !form && data != null && !data.isEmpty()) {
			url = url + (url.indexOf('?') != -1 ? "&" : "?") + data;
		}
		String verb = ("P".equals(m) || "J".equals(m)) ? "POST" : ("U".equals(m) || "J_PUT".equals(m)) ? "PUT"
				: "D".equals(m) ? "DELETE" : "A".equals(m) ? "PATCH" : "GET";

		// A caller's path may carry a raw '^' (a ServiceNow query), which URI does not accept.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.replace("^", "%5E")));
		HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
		String timeout = get(config, "sotimeout");
		if (timeout != null) {
			Duration seconds = Duration.ofSeconds(Long.parseLong(timeout.trim()));
			client.connectTimeout(seconds);
			request.timeout(seconds);
		}
		boolean hasContentType = false;
		String names = get(config, "hn");
		String values = get(config, "hv");
		if (names != null && values != null) {
			String[] hn = names.split("_sep_", -1);
			String[] hv = values.split("_sep_", -1);
			for (int i = 0; i < hn.length && i < hv.length; i++) {
				request.setHeader(hn[i], hv[i]);
				hasContentType = hasContentType || "Content-Type".equalsIgnoreCase(hn[i]);
			}
		}
		if ((json || form) && !hasContentType) {
			request.setHeader("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
		}
		String user = get(config, "un");
		if (user != null && !user.isEmpty()) {
			String pwd = get(config, "ps");
			String token = user + ":" + (pwd == null ? "" : pwd);
			request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
		}
		if ("true".equalsIgnoreCase(get(config, "isProxyRequired"))) {
			client.proxy(ProxySelector.of(new InetSocketAddress(get(config, "proxyHost"), Integer.parseInt(get(config, "proxyPort").trim()))));
			final String proxyUser = get(config, "proxyUsername");
			final String proxyPwd = get(config, "proxyPassword");
			if (proxyUser != null && !proxyUser.isEmpty()) {
				client.authenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY) {
							return null;
						}
						return new PasswordAuthentication(proxyUser, (proxyPwd == null ? "" : proxyPwd).toCharArray());
					}
				});
			}
		}
		HttpRequest.BodyPublisher body = (json || form)
				? HttpRequest.BodyPublishers.ofString(data == null ? "" : data, StandardCharsets.UTF_8)
				: HttpRequest.BodyPublishers.noBody();
		request.method(verb, body);

		try {
			HttpResponse<byte[]> response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			result.put("responsecode", String.valueOf(response.statusCode()));
			result.put("htmlresponse", new String(response.body(), StandardCharsets.UTF_8));
		} catch (HttpConnectTimeoutException e) {
			failed(result, "5301", e);
		} catch (HttpTimeoutException e) {
			result.put("responsecode", "613");
			result.put("htmlresponse", String.valueOf(e));
		} catch (IOException e) {
			failed(result, couldNotConnect(e) ? "5301" : "5110", e);
		}
		return result;
	}

	private static void failed(HashMap<String, Object> result, String errorCode, IOException e) {
		result.put("responsecode", "0");
		result.put("errorCode", errorCode);
		result.put("htmlresponse", String.valueOf(e));
	}

	// Refused, unreachable and unknown hosts; HttpClient may wrap the cause.
	private static boolean couldNotConnect(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ConnectException || t instanceof NoRouteToHostException || t instanceof UnknownHostException || t instanceof UnresolvedAddressException) {
				return true;
			}
		}
		return false;
	}

	// Values may be Strings or other objects (encodedPostPayload is a Boolean), so no getProperty.
	private static String get(Properties config, String key) {
		Object value = config.get(key);
		return value == null ? null : String.valueOf(value);
	}

	// Encodes each value of "k=v&k2=v2", splitting at the first "="; keys stay as given.
	private static String encode(String data) {
		StringBuilder out = new StringBuilder();
		for (String pair : data.split("&")) {
			if (out.length() > 0) {
				out.append('&');
			}
			int eq = pair.indexOf('=');
			if (eq == -1) {
				out.append(pair);
			} else {
				out.append(pair, 0, eq + 1).append(URLEncoder.encode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out.toString();
	}
}
