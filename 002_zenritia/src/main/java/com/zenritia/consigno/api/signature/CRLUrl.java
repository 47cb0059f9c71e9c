package com.zenritia.consigno.api.signature;

import org.apache.commons.lang3.StringUtils;

/**
 * Container class for the CRL URL.
 */
public class CRLUrl {

    /** The url. */
    private String url;

    /**
     * Instantiates a new CRL url.
     *
     * @param aUrl the a url
     */
    public CRLUrl(String aUrl) {
        if (aUrl.indexOf("?") != -1) {
            url = aUrl.substring(0, aUrl.indexOf("?"));
        } else {
            url = aUrl;
        }
    }

    /**
     * Get the URL.
     *
     * @return the URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the Host part of the URL: URL without CRL File.
     *
     * @return the host
     */
    public String getHost() {
        if (StringUtils.isNotBlank(url) && url.lastIndexOf("/") != -1) {
            return url.substring(0, url.lastIndexOf("/"));
        }
        return "";
    }

    /**
     * Gets the protocol.
     *
     * @return the protocol
     */
    public String getProtocol() {
        if (StringUtils.isNotBlank(url) && url.indexOf("://") != -1) {
            return url.substring(0, url.indexOf("://"));
        }
        return "";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "CRLUrl [url=" + url + "]";
    }

}
