package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.IdentityStoreFactory;
import com.zenritia.consigno.api.acl.IssuerACL;
import com.zenritia.consigno.api.acl.IssuerACLCacheLoader;
import com.zenritia.consigno.api.acl.IssuerData;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.acl.PlatformACL;
import com.zenritia.consigno.api.acl.PlatformACLCacheLoader;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.utils.EntrustUtils;

import java.io.File;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static setup runs in source order: provider order first, then the trust anchors that depend on
 * it.
 */
public abstract class CertificateLoader implements ICertificateLoader {

    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateLoader.class.getName());

    static {
        // Force the Order of Security Providers: Entrust Provider last
        LOGGER.info("Initialization of Security Providers: mode Entrust Last");
        // false: the providers are set up (Entrust last) only if that has not been done yet.
        EntrustUtils.initialize(false);
        LOGGER.info("Initialization of Security Providers completed.");
    }

    /**
     * Filled once by the static block below and then only read; if setup fails it stays empty and
     * no certificate passes isZenritiaCertificate.
     */
    private static Set<TrustAnchor> zenritiaCAsTrustAnchors = new HashSet<TrustAnchor>();

    static {
        try {
            LOGGER.info("Add Zenritia CAs as Trust Anchors");
            // Errors are logged rather than rethrown so the class still loads.
            setZenritiaTrustAnchors();
            LOGGER.info("Zenritia CAs configured.");
        } catch (Exception e) {
            LOGGER.error("An error occurred while setting Zenritia Trust Anchors", e);
        }
    }

    /**
     * Set Trust Anchor to validate identities signed by Zenritia CAs.
     */
    private static void setZenritiaTrustAnchors() throws APIInitializationException, CertificateEncodingException {

        PlatformACL acl = (PlatformACL)new PlatformACLCacheLoader().get(LicenseManager.INSTANCE.getLicenseKey());
        Set<String> zenritiaIssuersThumbprints = acl.getZenritiaIssuersThumbprints();

        IssuerACL issuerACL = (IssuerACL)new IssuerACLCacheLoader().get(IssuerACL.KEY);
        Set<X509Certificate> trustedCAs = issuerACL.getTrustedCAs();
        for (X509Certificate cert : trustedCAs) {

            // Thumbprints are lowercase hex SHA-1 of the DER encoding; only trusted CAs whose
            // thumbprint is in the platform list become anchors.
            if (zenritiaIssuersThumbprints.contains(DigestUtils.shaHex(cert.getEncoded()))) {
                zenritiaCAsTrustAnchors.add(new TrustAnchor(cert, null));
            }
        }
    }

    /**
     * Return true if certificate is a Zenritia certificate and is trusted.
     * 
     * @param aCertificate the certificate to test
     * @return true if certificate is a Zenritia certificate and is trusted
     */
    @Override
    public boolean isZenritiaCertificate(X509Certificate aCertificate) {

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<X509Certificate> mylist = Collections.singletonList(aCertificate);
            // The path holds only the certificate, so it must be issued directly by one of the
            // anchors.
            CertPath cp = cf.generateCertPath(mylist);

            // Add the set of Zenritia Issuers as Trust Anchors
            PKIXParameters params = new PKIXParameters(zenritiaCAsTrustAnchors);
            // Only the issuer link is checked here; revocation is handled elsewhere.
            params.setRevocationEnabled(false);

            CertPathValidator cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
            // An empty anchor set makes the PKIXParameters constructor throw, which ends in the
            // catch and returns false.
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)cpv.validate(cp, params);

            if (result == null) {
                return false;
            }

            return true;

        } catch (Exception e) {
            LOGGER.warn("Exception occured while checking issuer authorization: {}", e.getMessage());
            // An expired certificate is accepted if it chained to an anchor at its own notAfter
            // instant, so validity-period failures alone do not reject it.
            if (e.getCause() != null && e.getCause() instanceof CertificateExpiredException) {
                LOGGER.warn("This certificate has expired: " + aCertificate.getSubjectDN().toString());
                // Checks at notAfter, the last instant the certificate itself is within validity.
                if (isValidAt(aCertificate, aCertificate.getNotAfter())) {
                    return true;
                }
                LOGGER.warn("This certificate is not authorized: " + aCertificate.getSubjectDN().toString());
                return false;
            } else {
                LOGGER.warn("This certificate is not authorized: " + aCertificate.getSubjectDN().toString());
                return false;
            }
        }
    }

    /**
     * Validates the certificate against the Zenritia Trust Anchors at the given date.
     */
    private static boolean isValidAt(X509Certificate aCertificate, Date aDate) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath cp = cf.generateCertPath(Collections.singletonList(aCertificate));
            PKIXParameters params = new PKIXParameters(zenritiaCAsTrustAnchors);
            params.setRevocationEnabled(false);
            params.setDate(aDate);
            CertPathValidator cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
            return cpv.validate(cp, params) != null;
        } catch (Exception e) {
            LOGGER.warn("Exception occured while checking issuer authorization: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Get Issuer metadata by checking if the thumbprint of the specified X509Certificate matches
     * the trusted CA thumbprints of the Platform ACL.
     *
     * @param aX509Certificate The X509Certificate to test.
     *
     * @return Return the designed IssuerData or null.
     * @throws Exception the exception
     */
    public final IssuerData getIssuerData(X509Certificate aX509Certificate) throws Exception {

        // Computing the thumbprint of the certificate
        String thumbprint = DigestUtils.shaHex(aX509Certificate.getEncoded());

        // Get Issuer:
        // search in the Platform ACL if there's an Issuer associated with the certificate thumbprint
        PlatformACL acl = (PlatformACL)new PlatformACLCacheLoader().get(LicenseManager.INSTANCE.getLicenseKey());
        // Returns null when the license ACL has no entry for this SHA-1 thumbprint.
        return acl.getIssuerData(thumbprint);
    }

    /**
     * Returns true if the X509Certificate is an authorized Certificate according to the license.
     *
     * @param aCertificate The X509Certificate to test
     *
     * @return Returns true if the X509Certificate is an authorized Certificate
     * @see LicenseManager
     */
    public boolean isAuthorized(X509Certificate aCertificate) {
        // LicenseManager : authorized certificates
        try {
            return LicenseManager.INSTANCE.isAnAuthorizedCertificate(aCertificate);
        } catch (Exception e) {
            LOGGER.error("",e);
            return false;
        }
    }

    /**
     * Gets the signing certificate.
     *
     * @param anX509CertificatesArray the an x509 certificates array
     * @return the signing certificate
     */
    public X509Certificate getSigningCertificate(X509Certificate[] anX509CertificatesArray) {

        for (int i = 0; i < anX509CertificatesArray.length; i++) {
            X509Certificate certificate = anX509CertificatesArray[i];
            boolean[] keyUsage = certificate.getKeyUsage();
            // Index 0 of the key usage bits is digitalSignature; certificates with no key usage
            // extension are skipped, and the first match in array order wins.
            if (keyUsage != null && keyUsage[0]) {
                return certificate;
            }
        }
        return null;
    }

    /**
     * Gets the file store.
     *
     * @param aCertificate the a certificate
     * @return the file store
     * @throws ApiException the API exception
     */
    protected File getFileStore(Certificate aCertificate) throws ApiException {
        // Only EPF and P12 stores are file based; every other store type throws.
        if (IdentityStoreFactory.IdentityStoreType.EPF == aCertificate.getIdentityStoreType() || IdentityStoreFactory.IdentityStoreType.P12 == aCertificate.getIdentityStoreType()) {
            File fileStore = new File(aCertificate.getLocation());
            if (!fileStore.exists()) {
                throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "Following file store could not be found: " + aCertificate.getLocation());
            }
            return fileStore;

        } else {
            throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "The certificate does not come from a File");
        }
    }

}
