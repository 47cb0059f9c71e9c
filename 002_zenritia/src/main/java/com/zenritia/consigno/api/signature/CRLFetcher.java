package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CRLFetcher.
 *
 */
public class CRLFetcher {

    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(CRLFetcher.class.getName());

    private List<CRLUrl> crlDistributionPoints = new ArrayList<CRLUrl>();

    static {
        // Registers the IAIK URL handler package JVM-wide once, when the class loads, so later URL
        // connections in this process resolve protocols through it.
        java.lang.System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
    }

    /**
     * Instantiates a new CRL fetcher.
     *
     * @param aCertificate the a certificate
     */
    public CRLFetcher(X509Certificate aCertificate) {
        // A null certificate leaves an empty list, so getCRL() returns null instead of failing.
        if (aCertificate != null) {
            LOGGER.info("SubjectDN " + aCertificate.getSubjectDN());
            crlDistributionPoints = CertificateUtils.getCRLDistributionPoints(aCertificate);
        }
    }

    /**
     * Gets the crl distribution points.
     *
     * @return the crl distribution points
     */
    public List<CRLUrl> getCRLDistributionPoints() {
        return crlDistributionPoints;
    }

    /**
     * Gets the crl.
     *
     * @return the crl
     */
    public X509CRL getCRL() {
        // The list can be null if CertificateUtils returns null; both null and empty mean no CRL.
        if (crlDistributionPoints != null && !crlDistributionPoints.isEmpty()) {
            return getCRL(crlDistributionPoints);
        }
        return null;
    }

    /**
     * Gets the crl.
     *
     * @param aCRLUrlList the a crl url list
     * @return the crl
     */
    public static X509CRL getCRL(List<CRLUrl> aCRLUrlList) {
        // Tries distribution points in list order and stops at the first one that yields a
        // decodable CRL; failures on earlier points are only logged.
        for (CRLUrl url : aCRLUrlList) {
            X509CRL crl = getCRL(url);
            if (crl != null)
                return crl;
        }
        return null;
    }

    /**
     * Gets the crl.
     *
     * @param aCRLUrl the a crl url
     * @return the crl
     */
    public static X509CRL getCRL(CRLUrl aCRLUrl) {
        byte[] crlBytes = null;

        // An empty protocol (URL without "://") falls through to the unsupported branch and
        // returns null.
        String protocol = aCRLUrl.getProtocol();
        if (protocol.equalsIgnoreCase("ldap")) {
            crlBytes = new LdapCRLFetcher().fetchCRL(aCRLUrl);
        } else if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
            crlBytes = new HttpCRLFetcher().fetchCRL(aCRLUrl);
        } else {
            LOGGER.warn("Unsupported Protocol: " + aCRLUrl.toString());
        }

        // Null or zero-length bytes from a fetcher mean the point had nothing, and null is
        // returned without a decode attempt.
        if (crlBytes != null && crlBytes.length > 0) {
            try {
                // generateX509CRL throws ApiException on bad bytes; it is caught here so one
                // corrupt point lets the caller try the next.
                X509CRL crl = generateX509CRL(crlBytes);
                return crl;
            } catch (Exception e) {
                LOGGER.error("Invalid CRL bytes: unable to generate X509 CRL.", e);
            }
        }
        return null;
    }

    /**
     * Generate X509 crl.
     *
     * @param aCrlBytes the a crl bytes
     * @return the X509 crl
     * @throws ApiException
     */
    private static X509CRL generateX509CRL(byte[] aCrlBytes) throws ApiException {
        try {
            // Only the first CRL in the stream is decoded; PEM or DER input is accepted by the
            // X.509 factory.
            X509CRL crl = (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(aCrlBytes));
            return crl;
        } catch (Exception e) {
            LOGGER.error("Unable to decode CRL.", e);
            throw new ApiException(ApiError.CRL_EXCEPTION, e, "Unable to decode CRL.");
        }
    }

}
