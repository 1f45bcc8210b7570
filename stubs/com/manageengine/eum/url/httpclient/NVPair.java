// Stand-in for the outside HTTP client (com.manageengine.eum.*), which is not available; a small
// working replacement on java.net.http, written from what the callers in this library use.
package com.manageengine.eum.url.httpclient;

/** A header name and value. */
public class NVPair {

	final String name;
	final String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
