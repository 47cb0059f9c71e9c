package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation
 */
public class DigitalIdentity implements IDigitalIdentity {

    private static final Logger logger = LoggerFactory.getLogger(DigitalIdentity.class.getName());

    private final String securityProviderName;

    private CertificateVerificationDataProvider revocationInfoProvider = CertificateVerificationDataProvider.getInstance();

    private final X509Certificate[] certificates;

    private final X509Certificate[] certificateChain;

    private final PrivateKey privateKey;

    private X509Certificate signingCertificate;

    private X509Certificate issuerCertificate;

    public DigitalIdentity(X509Certificate[] aCertificates, X509Certificate[] aCertificateChain) {
        this(aCertificates, aCertificateChain, null, null);
    }

    public DigitalIdentity(X509Certificate[] aCertificates, X509Certificate[] aCertificateChain, String aSecurityProviderName) {
        this(aCertificates, aCertificateChain, null, aSecurityProviderName);
    }

    public DigitalIdentity(X509Certificate[] aCertificates, X509Certificate[] aCertificateChain, PrivateKey aPrivateKey) {
        this(aCertificates, aCertificateChain, aPrivateKey, null);
    }

    public DigitalIdentity(X509Certificate[] aCertificates, X509Certificate[] aCertificateChain, PrivateKey aPrivateKey, String aSecurityProviderName) {
        securityProviderName = aSecurityProviderName;
        // Both arrays must be non-empty. They are cloned so that later changes to the caller's
        // arrays cannot alter this identity.
        if (aCertificates == null || aCertificates.length == 0) {
            throw new IllegalStateException("certificates are missing");
        }
        if (aCertificateChain == null || aCertificateChain.length == 0) {
            throw new IllegalStateException("certificateChain is missing");
        }
        certificates = aCertificates.clone();
        certificateChain = aCertificateChain.clone();
        privateKey = aPrivateKey;

        // the signing certificate is the first one with the digital signature key usage
        for (X509Certificate certificate : certificates) {
            boolean[] keyUsage = certificate.getKeyUsage();
            // keyUsage[0] is the digitalSignature bit. Certificates without a KeyUsage extension
            // are skipped, so signingCertificate stays null when none qualifies.
            if (keyUsage != null && keyUsage[0]) {
                signingCertificate = certificate;
                // Looked up only in the chain. A null issuer disables every revocation lookup
                // through canValidateRevocationInfos.
                issuerCertificate = CertificateUtils.findParent(signingCertificate, certificateChain);
                break;
            }
        }
    }

    @Override
    public String getSecurityProviderName() {
        return securityProviderName;
    }

    @Override
    public X509Certificate[] getCertificates() {
        // The internal arrays are returned directly, so callers can modify them.
        return certificates;
    }

    @Override
    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns the certificate used for signing
     *
     * @return the signing certificate. Can be null if getCertificates() doesn't contain a certificate with the DIGITAL SIGNATURE usage set
     */
    @Override
    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    @Override
    public X509Certificate getVerificationCertificate() {
        return signingCertificate;
    }

    /**
     * Returns the certificate of the authority who vouchsafes for the {@link #getSigningCertificate()} authenticity.
     *
     * @return the issuer certificate (or null if not found).
     */
    @Override
    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    @Override
    public X509CRL[] getCRLs() {
        if (!canValidateRevocationInfos()) {
            return new X509CRL[0];
        }

        // A set removes duplicate CRLs that the same entry yields for several certificates.
        Set<X509CRL> crls = new HashSet<>();
        Map<X509Certificate, RevocationInfo> revocationInfos = revocationInfoProvider
                .getRevocationInfos(signingCertificate, certificateChain, new Date(), CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST);
        for (Map.Entry<X509Certificate, RevocationInfo> entry : revocationInfos.entrySet()) {
            if (entry.getValue() instanceof CRLRevocationInfo) {
                CRLRevocationInfo crlRevInfo = (CRLRevocationInfo) entry.getValue();
                crls.add(crlRevInfo.getCrl());
            }
        }
        return crls.toArray(new X509CRL[crls.size()]);
    }

    /**
     * Gets the OCSP response of the certificate
     *
     * @param aDate
     * @return the the BasicOCSPResp of the OCSP response or null if an error occurred or the OCSP information is not available
     */
    @Override
    public BasicOCSPResp getOCSPResponse(Date aDate) {

        if (!canValidateRevocationInfos()) {
            return null;
        }

        OCSPRevocationInfo ocspRevocationInfo = revocationInfoProvider
                .getOCSPRevocationInfo(signingCertificate, certificateChain, aDate, CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST);

        if (ocspRevocationInfo != null) {
            return ocspRevocationInfo.getOcspResponse();
        }

        return null;
    }

    /**
     * Gets the OCSP revocation info as well as the CRL revocation info for each certificate in the signing chain
     *
     * @param aDate
     * @return the revocation infos by certificate. <b>The map will be empty</b> if the revocation information cannot be validated.
     */
    @Override
    public Map<X509Certificate, RevocationInfo> getRevocationInfos(Date aDate) {

        if (!canValidateRevocationInfos()) {
            return new HashMap<>();
        }

        return revocationInfoProvider.getRevocationInfos(signingCertificate, certificateChain, aDate, CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST);

    }

    @Override
    public boolean isRevoked() throws ApiException {
        return isRevoked(new Date());
    }

    public boolean isRevoked(Date aDate) throws ApiException {
        // Not guarded by canValidateRevocationInfos, so it is passed a null signing certificate
        // when none was found.
        return revocationInfoProvider.isRevoked(signingCertificate, certificateChain, aDate, CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST);
    }

    @Override
    public boolean isExpired() {
        try {
            // Checked against the current time only. A not-yet-valid certificate is logged and
            // reported as not expired, and a null signing certificate throws NullPointerException.
            signingCertificate.checkValidity();
            return false;
        } catch (CertificateExpiredException e) {
            return true;
        } catch (CertificateNotYetValidException e) {
            logger.error("The certificate is not yet valid", e);
            // not valid yet
        }
        return false;
    }

    public void setRevocationInfoProvider(CertificateVerificationDataProvider revocationInfoProvider) {
        this.revocationInfoProvider = revocationInfoProvider;
    }

    /**
     * Checks if there is enough revocation data for adding the Long Term Validation data (DSS)
     *
     * @return true if there are enough certificates and TSA in order to have Long Term Validation
     */
    @Override
    public boolean isLTVenabled(Date aDate) {

        if (!canValidateRevocationInfos()) {
            return false;
        }

        // Revocation data is fetched for the current time, but its validity is checked against
        // aDate.
        Map<X509Certificate, RevocationInfo> revocationInfos = revocationInfoProvider
                .getRevocationInfos(signingCertificate, certificateChain, new Date(), CertificateVerificationDataProvider.RevocationInfoUsage.CACHE_FIRST);
        // Every non-self-signed-root certificate in the chain needs revocation info that is valid
        // at aDate, or LTV is refused.
        for (X509Certificate cert : certificateChain) {
            // For self-signed roots, no revocation info is needed
            if (CertificateUtils.isRootCertificate(cert) && CertificateUtils.isSelfSigned(cert)) {
                continue;
            }
            RevocationInfo revInfo = revocationInfos.get(cert);
            if (revInfo == null || !revInfo.isValid(cert, aDate)) {
                return false;
            }
        }

        // When the signing certificate names a TSA, that TSA's certificate must also be
        // retrievable and carry revocation info valid at aDate.
        String tsaUrl = CertificateUtils.getTimeStampAuthorityURL(signingCertificate);
        if (!StringUtils.isBlank(tsaUrl)) {
            X509Certificate tsCertificate = revocationInfoProvider.getTsaCertificate(tsaUrl);
            if (tsCertificate == null) {
                return false;
            }

            RevocationInfo revInfo = revocationInfos.get(tsCertificate);
            if (revInfo == null || !revInfo.isValid(tsCertificate, aDate)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every revocation query needs the issuer certificate, so it is used as the gate.
     */
    private boolean canValidateRevocationInfos() {
        return getIssuerCertificate() != null;
    }

}
