// Stand-in for the outside HTTP client (com.manageengine.eum.*), which is not available; a small
// working replacement on java.net.http, written from what the callers in this library use.
package com.manageengine.eum.url.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** Posts multipart/form-data to the URL given to the constructor. */
public class HttpConnection {

	private final String url;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPwd;

	public HttpConnection(String url) {
		this.url = url;
	}

	// Nothing to set up; kept because callers call it.
	public void setContext(String context) {
	}

	public void setProxyDetails(String host, int port, String user, String pwd) {
		this.proxyHost = host;
		this.proxyPort = port;
		this.proxyUser = user;
		this.proxyPwd = pwd;
	}

	/**
	 * POSTs the file parts, each with filename = file.getName(), and the headers. The first two
	 * arguments are not used (callers pass null).
	 */
	public Response PostMultipart(String path, NVPair[] params, MultipartNVPair[] parts, NVPair[] headers)
			throws IOException, InterruptedException {
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (MultipartNVPair part : parts) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\"; filename=\""
					+ part.file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
			body.write(head.getBytes(StandardCharsets.UTF_8));
			body.write(Files.readAllBytes(part.file.toPath()));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
		if (headers != null) {
			for (NVPair header : headers) {
				request.setHeader(header.name, header.value);
			}
		}
		request.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
		if (proxyHost != null) {
			client.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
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
		HttpResponse<byte[]> response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		return new Response(response.statusCode(), response.body());
	}

	// Nothing to release; kept because callers call it.
	public void shutdown(String context) {
	}
}
