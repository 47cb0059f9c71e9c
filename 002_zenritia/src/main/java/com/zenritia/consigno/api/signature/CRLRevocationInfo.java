package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.RevocationReason;
import com.zenritia.consigno.api.SignatureTimestamp;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CRLRevocationInfo.
 *
 */
public class CRLRevocationInfo extends RevocationInfo {

    /** The Constant logger. */
    final static Logger logger = LoggerFactory.getLogger(CRLRevocationInfo.class.getName());

    /** The CRL. */
    private final X509CRL crl;

    /** The source. */
    private final Source source;

    /** The distribution point. */
    private String distributionPoint;

    /** The certificate chain. */
    private List<X509Certificate> certificateChain = new ArrayList<X509Certificate>();

    /** The issuer certificate. */
    private X509Certificate issuerCertificate;

    /** The digest verified. */
    private boolean digestVerified = false;

    /** The issue date. */
    private final Date issueDate;

    /** The expiration date. */
    private final Date expirationDate;

    /** The signature info. */
    private SignatureInfo signatureInfo;

    /** The signature result. */
    private SingleSignatureResult signatureResult;

    /** Whether signatureResult holds the expiry failure of an earlier call. */
    private boolean signatureResultExpired = false;

    /**
     * Instantiates a new CRL revocation info.
     *
     * @param aX509CRL the a x509crl
     * @param aSignatureInfo the a signature info
     * @throws Exception the exception
     */
    public CRLRevocationInfo(X509CRL aX509CRL, SignatureInfo aSignatureInfo) throws Exception {
        // Certificates carried in the PKCS#7 signature are the candidates for the CRL issuer, and
        // the source is always EMBEDDED.
        this(aX509CRL, aSignatureInfo.getPkcs7Certificates(), Source.EMBEDDED);
        this.signatureInfo = aSignatureInfo;
    }

    /**
     * Instantiates a new CRL revocation info.
     *
     * @param aX509CRL the a x509crl
     * @param aSigningCertificateChain the a signing certificate chain
     * @param aSource the a source
     * @throws Exception the exception
     */
    public CRLRevocationInfo(X509CRL aX509CRL, List<X509Certificate> aSigningCertificateChain, Source aSource) throws Exception {
        crl = aX509CRL;
        source = aSource;
        // getNextUpdate may be null for a CRL without nextUpdate; isValid later compares against
        // it.
        issueDate = crl.getThisUpdate();
        expirationDate = crl.getNextUpdate();

        // Check if there is some certificate in the chain that could have signed the CRL
        List<X509Certificate> potentialParents = new ArrayList<X509Certificate>();
        // Every chain certificate whose public key verifies the CRL signature is kept; a verify
        // failure is just skipped.
        for (X509Certificate cert : aSigningCertificateChain) {
            try {
                crl.verify(cert.getPublicKey());
                potentialParents.add(cert);
            } catch (Exception e) {
                logger.debug("An error occurred while validating CRL signature against certificate: " + cert.getSubjectDN().getName());
                logger.debug(e.getMessage());
            }
        }
        // Special case for Root Certificates:
        // there are at least 2 parents possible: the Root and the direct Parent.
        // We must return the root, if present, as the Revocation Info can be valid for both Direct Parent
        // and Root Certificate (same Authority Key Identifier)
        if (!potentialParents.isEmpty()) {
            digestVerified = true;
            List<X509Certificate> rootParents = new ArrayList<X509Certificate>();
            for (X509Certificate certificate : potentialParents) {
                // A self-signed root is preferred over a direct parent sharing the same key, so
                // issuer chain building starts from the root.
                if (CertificateUtils.isRootCertificate(certificate) && CertificateUtils.isSelfSigned(certificate)) {
                    rootParents.add(certificate);
                }
            }
            if (!rootParents.isEmpty()) {
                issuerCertificate = rootParents.get(0);
            } else {
                issuerCertificate = potentialParents.get(0);
            }
        }
        // No certificate verified the CRL signature: look for the CRL Issuer by name
        if (!digestVerified) {
            // Fallback by issuer name only; the CRL is left unverified, so isValid will always
            // return false for it.
            for (X509Certificate cert : aSigningCertificateChain) {
                if (cert.getSubjectX500Principal().equals(aX509CRL.getIssuerX500Principal())) {
                    issuerCertificate = cert;
                    break;
                }
            }

            // The result records the failed digest check and uses thisUpdate as the signing time,
            // so isSigned() is true even though the signature was not verified.
            signatureResult = new SingleSignatureResult();
            signatureResult.setDigestVerified(digestVerified);
            signatureResult.setSignatureTimestamp(new SignatureTimestamp(issueDate));

            if (issuerCertificate != null) {
                signatureResult.setSignerStatus(new CertificateStatus(issuerCertificate));
            }
        }
        if (issuerCertificate != null) {
            // Builds the issuer's chain from the signing chain; stays empty when no issuer was
            // found.
            certificateChain = CertificateUtils.getCertificateChain(issuerCertificate, aSigningCertificateChain);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getSource()
     */
    @Override
    public Source getSource() {
        return source;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getType()
     */
    @Override
    public Type getType() {
        return Type.CRL;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getIssuerCertificate()
     */
    @Override
    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#isDigestVerified()
     */
    @Override
    public boolean isDigestVerified() {
        return digestVerified;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getCertificateValidity(java.security.cert.X509Certificate, java.util.Date)
     */
    @Override
    public CertificateStatus.Validity getCertificateValidity(X509Certificate aCertificate, Date aDate) {
        if (!isValid(aCertificate, aDate)) {
            return CertificateStatus.Validity.UNKNOWN;
        }

        // isRevoked then getRevokedCertificate: a missing entry still counts as revoked.
        if (crl.isRevoked(aCertificate)) {
            X509CRLEntry entry = crl.getRevokedCertificate(aCertificate);
            if (entry != null) {
                Date revocationDate = entry.getRevocationDate();
                // A certificate revoked after the checked date was still good at that date.
                // Example: revoked on the 10th, checked on the 5th gives VALID.
                if (revocationDate != null && aDate.before(revocationDate)) {
                    return CertificateStatus.Validity.VALID;
                }
                return CertificateStatus.Validity.REVOKED;
            } else {
                return CertificateStatus.Validity.REVOKED;
            }
        } else {
            return CertificateStatus.Validity.VALID;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#isRelevant(java.security.cert.X509Certificate)
     */
    @Override
    public boolean isRelevant(X509Certificate aCertificate) {
        // With no issuer found, relevance depends on how isChildCertificate treats a null issuer.
        if (CertificateUtils.isChildCertificate(aCertificate, issuerCertificate)) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#isValid(java.security.cert.X509Certificate, java.util.Date)
     */
    @Override
    public boolean isValid(X509Certificate aCertificate, Date aDate) {
        // Order matters: unverified or unrelated CRLs return false before the expiry check, so
        // signatureResult is not overwritten for them.
        if (!digestVerified) {
            return false;
        }
        if (!isRelevant(aCertificate)) {
            return false;
        }

        // Check Expiration Date of the current one, we must also check the expiration date, before looking into the issuer certificate chain
        if (getExpirationDate() != null && aDate.after(getExpirationDate())) {
            // Replaces any cached result, so later calls see the expiry failure through
            // getSignatureResult.
            signatureResult = new SingleSignatureResult();
            signatureResult.setDigestVerified(digestVerified); // OK
            signatureResult.setSignatureTimestamp(new SignatureTimestamp(issueDate)); // save the issue date
            signatureResult.setSignerStatus(new CertificateStatus(issuerCertificate)); // This contains the certificate chain status
            signatureResult.setException(new Exception("CRL not valid: its expiration date is prior to the signature date."));
            signatureResultExpired = true;
            return false;
        }

        // Check Signature for the actual CRL by the same method as for the Signature of a PDF Signature
        if (signatureResult != null && !signatureResultExpired) {
            return signatureResult.getValidationResult() == ValidationResult.SUCCESS;
        } else {
            signatureResultExpired = false;
            // Validates the CRL issuer like a document signer, taking thisUpdate as the signing
            // date.
            SignatureInfo info = new SignatureInfo();
            info.setSignatureDate(issueDate);
            info.setDigestVerified(digestVerified);
            info.setSigningCertificate(issuerCertificate);

            // Create the Issuer Certificate Chain
            List<X509Certificate> issuerCertificateChain = CertificateUtils.getCertificateChain(issuerCertificate, certificateChain);
            info.setCertificateChain(issuerCertificateChain);

            // propagate the embedded revocation info
            if (signatureInfo != null) {
                // Embedded revocation data of the original signature is passed on so the issuer
                // chain can be checked offline.
                info.setEmbeddedRevocationInfo(signatureInfo.getEmbeddedRevocationInfo());
            }

            // validate
            signatureResult = new SingleSignatureResultBuilder().build(info);

            return signatureResult.getValidationResult() == ValidationResult.SUCCESS;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#isSigned()
     */
    @Override
    public boolean isSigned() {
        return signatureResult != null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getSignatureResult()
     */
    @Override
    public SingleSignatureResult getSignatureResult() {
        return signatureResult;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getValidationResult()
     */
    @Override
    public ValidationResult getValidationResult() {
        if (isSigned())
            return signatureResult.getValidationResult();
        return ValidationResult.UNKNOWN;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getIssueDate()
     */
    @Override
    public Date getIssueDate() {

        return issueDate;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getExpirationDate()
     */
    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getRevocationDate(java.security.cert.X509Certificate, java.util.Date)
     */
    @Override
    public Date getRevocationDate(X509Certificate aCertificate, Date aDate) {
        // Goes through isRevoked, so the date argument matters; null when not revoked at that
        // date.
        if (crl != null && isRevoked(aCertificate, aDate)) {
            X509CRLEntry entry = crl.getRevokedCertificate(aCertificate);
            if (entry != null)
                return entry.getRevocationDate();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getRevocationReason(java.security.cert.X509Certificate, java.util.Date)
     */
    @Override
    public RevocationReason getRevocationReason(X509Certificate aCertificate, Date aDate) {
        if (crl != null && isRevoked(aCertificate, aDate)) {
            try {
                X509CRLHolder crlHolder = new X509CRLHolder(crl.getEncoded());
                // Looked up by serial number only; a null entry throws, which the catch below logs
                // and turns into null.
                X509CRLEntryHolder entry = crlHolder.getRevokedCertificate(aCertificate.getSerialNumber());
                // Returns null when the CRL entry gives no reason code.
                Extension ext = entry.getExtension(Extension.reasonCode);
                if (ext == null)
                    return null;

                ASN1Enumerated value = (ASN1Enumerated)ext.getParsedValue();
                BigInteger reasonCode = value.getValue();
                // The raw integer is mapped by RevocationReason.getInstance; values above int
                // range are truncated by intValue.
                RevocationReason reason = RevocationReason.getInstance(reasonCode.intValue());
                return reason;

            } catch (Exception e) {
                logger.error("An error occurred while looking for the revocation reason in the CRL", e);
            }
        }
        return null;
    }

    /**
     * Gets the CRL.
     *
     * @return the CRL
     */
    public X509CRL getCrl() {
        return crl;
    }

    /**
     * Gets the certificate chain.
     *
     * @return the certificate chain
     */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenritia.consigno.api.RevocationInfo#getDistributionPoint()
     */
    @Override
    public String getDistributionPoint() {
        return distributionPoint;
    }

    /**
     * Sets the distribution point.
     *
     * @param distributionPoint the new distribution point
     */
    public void setDistributionPoint(String distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

}
