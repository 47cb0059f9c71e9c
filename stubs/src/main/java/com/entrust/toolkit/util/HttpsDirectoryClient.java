// Stand-in for com.entrust.toolkit.util.HttpsDirectoryClient of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.util;

/**
 * Directory reached over HTTPS at a URL (the JDK's default trust store checks the server).
 */
public class HttpsDirectoryClient extends HttpDirectoryClient {

	public HttpsDirectoryClient(String url, int port) {
		super(url, port, false);
	}
}
