package com.adventnet.appmanager.util;

/**
 * Stand-in for the host program's proxy helper, which SDPODRequestHandler looks up by
 * reflection before every request. The host program is not part of this library; whether a
 * proxy is used is decided by the Mediator.
 */
public class ProxyUtil {

	private ProxyUtil() {
	}

	static boolean isProxyRequired(String hostName) {
		return false;
	}
}
