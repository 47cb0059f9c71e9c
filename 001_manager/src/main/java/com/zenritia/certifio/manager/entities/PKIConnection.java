/*
 * Holds the name, CA DN and two endpoint URLs of one PKI and lazily builds the Entrust toolkit
 * clients for its directory and manager. getDirectory and getManager each pick a plain HTTP or
 * HTTPS client from the URL scheme, apply a proxy from ProxyUtils only to HTTP clients, and cache
 * the result in a field so later calls reuse it. A failed build leaves the field null, so the next
 * call tries again.
 */
package com.zenritia.certifio.manager.entities;

import com.entrust.toolkit.util.HttpDirectoryClient;
import com.entrust.toolkit.util.HttpManagerClient;
import com.entrust.toolkit.util.HttpsDirectoryClient;
import com.entrust.toolkit.util.HttpsManagerClient;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.x509.LdapDirectory;
import com.zenritia.certifio.manager.utils.ProxyUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKIConnection {
    private static Logger logger = LoggerFactory.getLogger(PKIConnection.class);

    private final String name;
    private final String certificateAuthorityDN;
    private final String directoryUrl;
    private final String managerUrl;

    /**
     * Cached clients; null until the first successful getDirectory or getManager call.
     */
    private LdapDirectory ldapDirectory;
    private ManagerTransport managerTransport;

    public PKIConnection(final String aName, final String aDn, final String aDirectoryUrl, final String aManagerUrl) {
        this.name = aName;
        this.certificateAuthorityDN = aDn;
        this.directoryUrl = aDirectoryUrl;
        this.managerUrl = aManagerUrl;
    }

    @Override
    public String toString() {
        return "PKIConnection [name=" + name + ", certificateAuthorityDN=" + certificateAuthorityDN + ", directoryUrl=" + directoryUrl
                + ", managerUrl=" + managerUrl + "]";
    }

    public String getName() {
        return name;
    }

    public String getCertificateAuthorityDN() {
        return certificateAuthorityDN;
    }

    public LdapDirectory getDirectory() {
        if (ldapDirectory != null) {
            return ldapDirectory;
        }
        // If the URL is malformed the error is logged and protocol stays null, which falls through
        // to the HTTPS client below.
        String protocol = null;
        try {
            final URL url = new URL(this.directoryUrl);
            protocol = url.getProtocol();
        } catch (MalformedURLException e) {
            logger.error("An error occurred while figuring the directory url protocol", e);
        }

        try {
            final HttpHost proxy = ProxyUtils.getProxy();
            if (proxy != null) {
                logger.info("[Directory] Proxy configured: {}:{}", proxy.getHostName(), proxy.getPort());
            }
            if ("http".equalsIgnoreCase(protocol)) {
                final HttpDirectoryClient client = new HttpDirectoryClient(this.directoryUrl, 0, false);
                if (proxy != null) {
                    client.setWebProxy(proxy.getHostName(), proxy.getPort());
                }
                ldapDirectory = client;
            } else {
                final HttpsDirectoryClient client = new HttpsDirectoryClient(this.directoryUrl, 0);
                ldapDirectory = client;
            }
            // An unavailable directory is only logged; the client is still cached and returned.
            if (!ldapDirectory.isAvailable()) {
                logger.warn("Directory not available: " + this.directoryUrl);
            }
        } catch (Exception e) {
            // Any exception while building or probing resets the cache to null and returns null,
            // so callers must handle a null directory.
            logger.error("An error occurred while trying to set or reach: " + this.directoryUrl, e);
            ldapDirectory = null;
        }
        return ldapDirectory;
    }

    /**
     * Mirrors getDirectory for the manager URL: same scheme choice, proxy handling, caching and
     * null return on failure.
     */
    public ManagerTransport getManager() {
        if (managerTransport != null) {
            return managerTransport;
        }
        String protocol = null;
        try {
            final URL url = new URL(this.managerUrl);
            protocol = url.getProtocol();
        } catch (MalformedURLException e) {
            logger.error("An error occurred while figuring the manager url protocol", e);
        }

        try {
            final HttpHost proxy = ProxyUtils.getProxy();
            if (proxy != null) {
                logger.info("[Manager] Proxy configured: {}:{}", proxy.getHostName(), proxy.getPort());
            }
            if ("http".equalsIgnoreCase(protocol)) {
                final HttpManagerClient client = new HttpManagerClient(this.managerUrl, 0);
                if (proxy != null) {
                    client.setWebProxy(proxy.getHostName(), proxy.getPort());
                }
                managerTransport = client;
            } else {
                final HttpsManagerClient client = new HttpsManagerClient(this.managerUrl, 0);
                managerTransport = client;
            }
            if (!managerTransport.isAvailable()) {
                logger.warn("Manager not available: " + this.managerUrl);
            }
        } catch (Exception e) {
            logger.error("An error occurred while trying to set or reach: " + this.managerUrl, e);
            managerTransport = null;
        }
        return managerTransport;
    }
}
