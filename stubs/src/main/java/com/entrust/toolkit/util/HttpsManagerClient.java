// Stand-in for com.entrust.toolkit.util.HttpsManagerClient of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.util;

/**
 * Transport to the CA at an HTTPS URL (the JDK's default trust store checks the server).
 */
public class HttpsManagerClient extends HttpManagerClient {

	public HttpsManagerClient(String url, int port) {
		super(url, port);
	}
}
