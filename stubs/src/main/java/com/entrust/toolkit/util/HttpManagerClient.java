// Stand-in for com.entrust.toolkit.util.HttpManagerClient of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.util;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Transport to the CA at a URL; requests are posted to {@code <url>/cmp}.
 */
public class HttpManagerClient extends ManagerTransport {

	/**
	 * @param url the CA's URL
	 * @param port a port replacing the URL's, or 0 to keep it
	 */
	public HttpManagerClient(String url, int port) {
		baseUrl = withPort(url, port);
	}

	/** Sends the requests through an HTTP proxy. */
	public void setWebProxy(String host, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}
}
