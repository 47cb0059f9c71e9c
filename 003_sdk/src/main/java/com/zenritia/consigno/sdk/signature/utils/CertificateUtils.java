package com.zenritia.consigno.sdk.signature.utils;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.acl.ApiConfiguration;
import com.zenritia.consigno.api.signature.CRLRevocationInfo;
import com.zenritia.consigno.api.signature.CertificateVerificationDataProvider;
import com.zenritia.consigno.api.signature.OCSPRevocationInfo;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate helpers of the SDK signature rooms. The API's certificate utilities are inherited,
 * so isDigitalSignatureCertificate and getTimeStampAuthorityURL are the API's own.
 */
public class CertificateUtils extends com.zenritia.consigno.api.utils.CertificateUtils {

    private static final Logger logger = LoggerFactory.getLogger(CertificateUtils.class);

    /**
     * Builds the chain of the certificate, leaf first, from the certificate authorities the
     * licence trusts. Returns an empty list when no trusted issuer is found, including when the
     * licence's trusted authorities cannot be read.
     */
    public static List<X509Certificate> getCertificateChain(X509Certificate aCertificate) {
        try {
            // The trusted authorities are copied into a new list, which is what the chain builder
            // gets.
            List<X509Certificate> trustedCAs = new ArrayList<X509Certificate>(ApiConfiguration.INSTANCE.getAclStrategy().getTrustedCAs());
            List<X509Certificate> chain = getCertificateChain(aCertificate, trustedCAs);
            // The chain always starts with the certificate itself; alone, it has no trusted issuer.
            if (chain.size() > 1) {
                return chain;
            }
            logger.warn("No trusted issuer found for " + aCertificate.getSubjectDN());
        } catch (Exception e) {
            // A failure also ends in an empty list, so callers cannot tell it apart from an
            // untrusted issuer.
            logger.error("An error occurred while building the certificate chain", e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns the OCSP response of the certificate at the given date, or null when it is not
     * available or an error occurs.
     */
    public static BasicOCSPResp getOCSPResponse(X509Certificate aCertificate, X509Certificate[] aCertificateChain, Date aDate) {
        try {
            OCSPRevocationInfo info = CertificateVerificationDataProvider.getInstance().getOCSPRevocationInfo(aCertificate,
                    aCertificateChain, aDate, CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST);
            if (info != null) {
                return info.getOcspResponse();
            }
        } catch (Exception e) {
            // Failures are only logged, so null means either "not available" or "failed".
            logger.warn("An error occurred while getting the OCSP response", e);
        }
        return null;
    }

    /**
     * Returns the CRLs among the revocation information of the certificate and its chain at the
     * given date. Never null: empty when none is available.
     */
    public static X509CRL[] getCRLs(X509Certificate aCertificate, X509Certificate[] aCertificateChain, Date aDate) {
        // A CRL shared by several certificates of the chain is kept once, in first-seen order.
        Set<X509CRL> crls = new LinkedHashSet<X509CRL>();
        try {
            for (RevocationInfo info : CertificateVerificationDataProvider.getInstance().getRevocationInfos(aCertificate,
                    aCertificateChain, aDate, CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST).values()) {
                // OCSP entries are skipped; only CRLs are returned.
                if (info instanceof CRLRevocationInfo) {
                    crls.add(((CRLRevocationInfo) info).getCrl());
                }
            }
        } catch (Exception e) {
            logger.warn("An error occurred while getting the CRLs", e);
        }
        // CRLs collected before a failure are still returned.
        return crls.toArray(new X509CRL[crls.size()]);
    }
}
