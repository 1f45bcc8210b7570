// Stand-in for the outside HTTP client (com.manageengine.eum.*), which is not available; a small
// working replacement on java.net.http, written from what the callers in this library use.
package com.manageengine.eum.url.httpclient;

/** Status code and body of a reply. The body is never null. */
public class Response {

	private final int statusCode;
	private final byte[] data;

	Response(int statusCode, byte[] data) {
		this.statusCode = statusCode;
		this.data = data == null ? new byte[0] : data;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getData() {
		return data;
	}
}
