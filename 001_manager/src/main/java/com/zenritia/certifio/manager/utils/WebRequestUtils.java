/*
 * Helpers for servlet requests and the local network. They give the browser name and version from
 * a User-Agent string, the caller's origin and its registrable domain, and whether a port can be
 * bound. getHostDomain builds on getOrigin, so a request without an Origin header still yields a
 * domain from the server's own scheme and name.
 */
package com.zenritia.certifio.manager.utils;

import com.google.common.net.InternetDomainName;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class WebRequestUtils {

    private static Logger logger = LoggerFactory.getLogger(WebRequestUtils.class);

    public static String getUserAgentFamily(final String aUserAgent) {
        final UserAgent ua = UserAgent.parseUserAgentString(aUserAgent);
        return ua.getBrowser().getName();
    }

    public static String getUserAgentVersion(final String aUserAgent) {
        final UserAgent ua = UserAgent.parseUserAgentString(aUserAgent);
        // Gives major.minor; for example, major 11 and minor 0 become 11.0.
        return ua.getBrowserVersion().getMajorVersion() + "." + ua.getBrowserVersion().getMinorVersion();
    }

    public static String getHostDomain(final HttpServletRequest aRequest) {

        final String origin = getOrigin(aRequest);
        if (StringUtils.isBlank(origin)) {
            return null;
        }

        String host = null;
        try {

            host = new URL(origin).getHost();

            // Reduces the host to the domain just below its public suffix, so a.b.co.uk yields
            // b.co.uk. Hosts with no such domain, such as an IP address, throw, and the plain host
            // is returned instead. If the origin was not a valid URL, the result is null.
            return InternetDomainName.from(host).topPrivateDomain().toString();
        } catch (final Exception e) {
            logger.warn("Could not determine domain from origin: " + origin);
        }

        return host;
    }

    public static String getOrigin(final HttpServletRequest aRequest) {

        String origin = aRequest.getHeader("Origin");

        // A missing header, or the literal null that browsers send for opaque origins, falls back
        // to scheme, server name and port.
        if (StringUtils.isBlank(origin) || "null".equals(origin)) {

            final StringBuilder sb = new StringBuilder();
            sb.append(aRequest.getScheme()).append("://").append(aRequest.getServerName());

            final int serverPort = aRequest.getServerPort();
            if (serverPort > 0 && serverPort != 80 && serverPort != 443) {
                sb.append(":").append(serverPort);
            }

            origin = sb.toString();
        }

        return origin;
    }

    public static boolean isPortAvailable(final int port) {

        // The port counts as free only when both a TCP server socket and a UDP socket can bind it.
        // Both are closed on leaving the try block, and any bind failure returns false.
        try (ServerSocket ss = new ServerSocket(port); DatagramSocket ds = new DatagramSocket(port)) {
            ss.setReuseAddress(true);
            ds.setReuseAddress(true);

            return true;
        } catch (IOException e) {
            logger.warn("Error to check if port {} is available", port, e);
        }

        return false;
    }
}
