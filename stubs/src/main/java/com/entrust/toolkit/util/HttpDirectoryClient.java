// Stand-in for com.entrust.toolkit.util.HttpDirectoryClient of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.util;

import com.entrust.toolkit.x509.LdapDirectory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Directory reached over HTTP at a URL.
 */
public class HttpDirectoryClient extends LdapDirectory {

	private final String url;
	private Proxy proxy = Proxy.NO_PROXY;

	/**
	 * @param url the directory's URL
	 * @param port a port replacing the URL's, or 0 to keep it
	 * @param flag kept for the callers; the stand-in does not use it
	 */
	public HttpDirectoryClient(String url, int port, boolean flag) {
		this.url = ManagerTransport.withPort(url, port);
	}

	/** Sends the requests through an HTTP proxy. */
	public void setWebProxy(String host, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/**
	 * @return true when an HTTP GET of the directory's URL succeeds (status below 400).
	 */
	@Override
	public boolean isAvailable() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int status = conn.getResponseCode();
			conn.disconnect();
			return status > 0 && status < 400;
		} catch (IOException e) {
			return false;
		}
	}
}
