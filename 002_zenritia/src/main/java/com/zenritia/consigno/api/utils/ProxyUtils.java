/*
 * Builds an HttpHost for a proxy from the standard JVM system properties, preferring the HTTPS
 * settings over the HTTP ones. Host and port must both be non-blank, and a port that fails to
 * parse is logged and treated as no proxy.
 */
package com.zenritia.consigno.api.utils;

import org.apache.commons.lang3.StringUtils;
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

        if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
            try {
                final int proxyPortValue = Integer.parseInt(proxyPort);
                proxy = new HttpHost(proxyHost, proxyPortValue);
            } catch (Exception e) {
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
                // The scheme comes from https.proxy.scheme when it is set and defaults to https
                // otherwise; the HTTP variant leaves the scheme to HttpHost's default.
                final String proxyScheme = System.getProperty("https.proxy.scheme");
                if (StringUtils.isNotBlank(proxyScheme)) {
                    proxy = new HttpHost(proxyHost, proxyPortValue, proxyScheme);
                } else {
                    proxy = new HttpHost(proxyHost, proxyPortValue, "https");
                }
            } catch (Exception e) {
                logger.error("An error occurred while configuring proxy", e);
            }
        }

        return proxy;
    }

    /**
     * For example, with https.proxyPort set to abc, the HTTPS lookup logs the parse error and
     * returns null, so the http.proxyHost settings are tried next; null means neither is usable.
     */
    public static HttpHost getProxy() {
        final HttpHost httpsProxy = getHttpsProxy();
        if (httpsProxy != null) {
            return httpsProxy;
        }

        final HttpHost httpProxy = getHttpProxy();
        if (httpProxy != null) {
            return httpProxy;
        }

        return null;
    }


}
