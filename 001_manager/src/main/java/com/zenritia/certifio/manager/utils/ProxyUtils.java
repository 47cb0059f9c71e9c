/*
 * Builds an HttpClient HttpHost for an outbound proxy from JVM system properties. getProxy prefers
 * the HTTPS settings and falls back to the HTTP ones, returning null when neither yields a host.
 */
package com.zenritia.certifio.manager.utils;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyUtils {

	private static final Logger logger = LoggerFactory.getLogger(ProxyUtils.class);

	private ProxyUtils() {
	}

	public static HttpHost getHttpProxy() {

		HttpHost proxy = null;

		final String proxyHost = System.getProperty("http.proxyHost");
		final String proxyPort = System.getProperty("http.proxyPort");

		// Host and port must both be non-blank. A non-numeric port is logged and leaves proxy
		// null, and the two-argument HttpHost uses the http scheme.
		if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
			try {
				final int proxyPortValue = Integer.parseInt(proxyPort);
				proxy = new HttpHost(proxyHost, proxyPortValue);
			} catch (final Exception e) {
				logger.error("An error occurred while configuring proxy", e);
			}
		}

		return proxy;
	}

	public static HttpHost getHttpsProxy() {

		HttpHost proxy = null;

		final String proxyHost = System.getProperty("https.proxyHost");
		final String proxyPort = System.getProperty("https.proxyPort");

		if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
			try {
				final int proxyPortValue = Integer.parseInt(proxyPort);

				final String proxyScheme = System.getProperty("https.proxy.scheme");
				if (StringUtils.isNotBlank(proxyScheme)) {
					proxy = new HttpHost(proxyHost, proxyPortValue, proxyScheme);
				} else {
					proxy = new HttpHost(proxyHost, proxyPortValue, "https");
				}
			} catch (final Exception e) {
				logger.error("An error occurred while configuring proxy", e);
			}
		}

		return proxy;
	}

	public static HttpHost getProxy() {
		HttpHost httpsProxy = getHttpsProxy();
		if (httpsProxy != null) {
			return httpsProxy;
		}
		HttpHost httpProxy = getHttpProxy();
		if (httpProxy != null) {
			return httpProxy;
		}
		return null;
	}
}
