// Stand-in for the outside HTTP client (com.manageengine.eum.*), which is not available; a small
// working replacement on java.net.http, written from what the callers in this library use.
package com.manageengine.eum.url.httpclient;

import java.io.File;

/** A file part of a multipart/form-data body: the part name and the file to send. */
public class MultipartNVPair {

	final String name;
	final File file;

	public MultipartNVPair(String name, File file) {
		this.name = name;
		this.file = file;
	}
}
