/*
 * Decides whether a client certificate was issued by one of a set of in-memory CA certificates, by
 * running a PKIX path validation through the Bouncy Castle provider. Subclasses fill the set
 * through addTrustedCA. The first authorization check turns that set into trust anchors once and
 * reuses them afterward, so every CA must be added before isAuthorized first runs.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trusted issuers list represented by an X509 certificate directory, used for client authentication.
 */
public abstract class IssuerACL extends ACL {

    private static final Logger logger = LoggerFactory.getLogger(IssuerACL.class);

    /**
     * Serves as this ACL's key and, in OnlineACLProvider, as both the URL suffix and the key of
     * the issuers ACL.
     */
    public static String KEY = "acl_issuers";

    /**
     * Loaded in-memory CAs.
     */
    private final Set<X509Certificate> trustedCAs = new HashSet<X509Certificate>();
    private Set<TrustAnchor> anchors;

    public IssuerACL() throws APIInitializationException {
        setKey(KEY);
    }

    @Override
    protected boolean isAuthorized(X509Certificate aCertificate) {

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The path holds only the leaf, so it validates only when the leaf's issuer is itself
            // one of the anchors; no intermediate CAs are added here.
            List<X509Certificate> mylist = Collections.singletonList(aCertificate);

            // Create a cert path from the certificates
            CertPath cp = cf.generateCertPath(mylist);

            // Initialize parametres for certPath validation.
            PKIXParameters params = new PKIXParameters(getTrustAnchors());
            params.setRevocationEnabled(false);

            // Needs the "BC" provider registered, as LicenseManager's static block does; validate
            // throws on any failed check, so reaching the next lines means success.
            CertPathValidator cpv = CertPathValidator.getInstance("PKIX", "BC");
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) cpv.validate(cp, params);
            if (result == null) {
                return false;
            }

            return true;
        } catch (Exception e) {

            logger.warn("Exception occured while checking issuer authorization: {}", e.getMessage());

            // A failure caused by an expired certificate is still accepted and returns true. Every
            // other failure returns false, including an empty anchor set rejected by
            // PKIXParameters.
            if (e.getCause() != null && e.getCause() instanceof CertificateExpiredException) {
                logger.warn("This certificate has expired: " + aCertificate.getSubjectDN().toString());
                return true;
            } else {
                logger.warn("This certificate is not authorized: " + aCertificate.getSubjectDN().toString());
                return false;
            }
        }
    }

    private Set<TrustAnchor> getTrustAnchors() {
        synchronized (IssuerACL.class) {
            if (anchors == null) {
                anchors = new HashSet<TrustAnchor>(trustedCAs.size());
                for (X509Certificate ca : trustedCAs) {
                    anchors.add(new TrustAnchor(ca, null));
                }
            }
        }

        return anchors;
    }

    public Set<X509Certificate> getTrustedCAs() {
        return trustedCAs;
    }

    protected void addTrustedCA(X509Certificate aTrustedCA) {
        trustedCAs.add(aTrustedCA);
    }

}
