package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.CertificateInfo;
import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.RevocationReason;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the verification status of the certificate along with additional data
 * from other utility certificates which participated in the verification process of the certificate
 * represented by the current object
 */
public class CertificateStatus {

    static final Logger logger = LoggerFactory.getLogger(CertificateStatus.class);

    public enum Trust {
        UNKNOWN,
        NOT_TRUSTED,
        SELF_SIGNED,
        VALID;
    }

    public enum Validity {
        UNKNOWN, VALID, INVALID, NOT_YET_VALID, EXPIRED, REVOKED, NO_REVOCATION_CHECK, EVALUATION_PURPOSE;
    }

    /**
     * The certificate holding the signer info
     */
    private final X509Certificate certificate;

    private final CertificateInfo signerInfo;

    private Trust trust = Trust.UNKNOWN;

    private Validity validity = Validity.UNKNOWN;

    /**
     * The datetime for which the certificate was last validated
     */
    private Date validationDate;

    /** The OCSP or CRL responses */
    private RevocationInfo revocationInfo;

    /** the revocation date (if revoked) */
    private Date revocationDate;

    /** the revocation reason (if revoked) */
    private RevocationReason revocationReason;

    /**
     * The list of failed attempts for this certificate
     */
    private List<RevocationInfo> failedAttempts = new ArrayList<>();

    /**
     * The list of host URLs where we failed to connect.
     * This is different from the {@link #failedAttempts} list which get populated when we actually go fetch some information from the retrieved URL.
     */
    private Set<String> failedConnectionAttempts = new HashSet<>();

    /**
     * The {@link CertificateStatus} of the certificate who signed {@link #certificate}.
     */
    private CertificateStatus issuerStatus;

    private boolean isIntendedForTestsOnly = false;

    /**
     * Throws IllegalArgumentException on a null certificate, and signerInfo is built from it once.
     */
    public CertificateStatus(X509Certificate aX509Certificate) {
        if (aX509Certificate == null) {
            throw new IllegalArgumentException("The Certificate cannot be null");
        }
        certificate = aX509Certificate;
        signerInfo = new CertificateInfo(certificate);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CertificateStatus [");
        // getValidationResult runs a switch on trust and throws if trust is null. The null check
        // on trust further down is never reached in that case.
        if (getValidationResult() != null) {
            sb.append("Validation Result=" + getValidationResult() + ", ");
        }
        if (trust != null) {
            sb.append("trust=" + trust + ", ");
        }
        if (getValidity() != null) {
            sb.append("validity=" + getValidity() + ", ");
        }
        if (isRevoked()) {
            if (revocationDate != null) {
                sb.append("revocationDate=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(revocationDate) + ", ");
            }
            if (revocationReason != null) {
                sb.append("revocationReason=" + revocationReason + ", ");
            }
        }
        if (validationDate != null) {
            sb.append("validationDate=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(validationDate) + ", ");
        }
        if (signerInfo != null) {
            sb.append("signerInfo=" + signerInfo + ", ");
        }
        if (revocationInfo != null) {
            sb.append("revocationInfo=" + revocationInfo + ", ");
        }
        // Recurses through the whole issuer chain. A chain that loops back on itself would recurse
        // without end.
        if (issuerStatus != null) {
            sb.append("issuerStatus=" + issuerStatus);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Maps trust and validity to one result. Any definite failure (expired, invalid, not yet
     * valid, revoked) is FAILURE whatever the trust. SUCCESS needs both VALID trust and a VALID or
     * NO_REVOCATION_CHECK validity, while an untrusted or self-signed chain is at best WARNING.
     */
    public ValidationResult getValidationResult() {
        // Switching on a null trust throws NullPointerException, and setTrust accepts null.
        switch (trust) {
            case VALID:
                switch (getValidity()) {
                    case VALID:
                    case NO_REVOCATION_CHECK:
                        return ValidationResult.SUCCESS;
                    case EXPIRED:
                    case INVALID:
                    case NOT_YET_VALID:
                    case REVOKED:
                        return ValidationResult.FAILURE;
                    case EVALUATION_PURPOSE:
                    case UNKNOWN:
                        return ValidationResult.WARNING;
                    default:
                        return ValidationResult.UNKNOWN;
                }
            case SELF_SIGNED:
            case NOT_TRUSTED:
                switch (getValidity()) {
                    case VALID:
                    case NO_REVOCATION_CHECK:
                        return ValidationResult.WARNING;
                    case EXPIRED:
                    case INVALID:
                    case NOT_YET_VALID:
                    case REVOKED:
                        return ValidationResult.FAILURE;
                    case EVALUATION_PURPOSE:
                    case UNKNOWN:
                        return ValidationResult.WARNING;
                    default:
                        return ValidationResult.WARNING;
                }
            // UNKNOWN trust lands here, so a good validity with unknown trust gives UNKNOWN rather
            // than SUCCESS.
            default:
                switch (getValidity()) {
                    case VALID:
                    case NO_REVOCATION_CHECK:
                        return ValidationResult.UNKNOWN;
                    case EXPIRED:
                    case INVALID:
                    case NOT_YET_VALID:
                    case REVOKED:
                        return ValidationResult.FAILURE;
                    case EVALUATION_PURPOSE:
                    case UNKNOWN:
                        return ValidationResult.WARNING;
                    default:
                        return ValidationResult.UNKNOWN;
                }
        }

    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * @return see {@link CertificateUtils#isRootCertificate(X509Certificate)}
     */
    public boolean isRoot() {
        return CertificateUtils.isRootCertificate(certificate);
    }

    /**
     * @return see {@link CertificateUtils#isSelfSigned(X509Certificate)}
     */
    public boolean isSelfSigned() {
        return CertificateUtils.isSelfSigned(certificate);
    }

    /**
     * @see CertificateUtils#isDigitalSignatureCertificate(X509Certificate)
     */
    public boolean isIntendedForDigitalSignatures() {
        return CertificateUtils.isDigitalSignatureCertificate(certificate);
    }

    public CertificateInfo getSignerInfo() {
        return signerInfo;
    }

    public Date getValidationDate() {
        return validationDate;
    }

    public void setValidationDate(Date validationDate) {
        this.validationDate = validationDate;
    }

    public Trust getTrust() {
        return trust;
    }

    public void setTrust(Trust trust) {
        this.trust = trust;
    }

    /**
     * Reading the validity has a side effect: a VALID status on a certificate flagged for tests
     * only is rewritten to EVALUATION_PURPOSE and stays that way, even if the flag is later
     * cleared.
     */
    public Validity getValidity() {
        if (validity == Validity.VALID && isIntendedForTestsOnly) {
            validity = Validity.EVALUATION_PURPOSE;
        }
        return validity;
    }

    /**
     * Revocation date and reason are filled only when the new validity is REVOKED and revocation
     * info is already set. They are not cleared when the validity later changes to something else.
     */
    public void setValidity(Validity validity) {
        this.validity = validity;
        if (isRevoked() && revocationInfo != null) {
            // Uses the current validationDate, so set the validation date before the validity or
            // revocation info.
            revocationDate = revocationInfo.getRevocationDate(certificate, validationDate);
            revocationReason = revocationInfo.getRevocationReason(certificate, validationDate);
        }
    }

    /**
     * @return true if the status is {@link Validity#REVOKED}
     */
    public boolean isRevoked() {
        if (getValidity() != null) {
            return getValidity() == Validity.REVOKED;
        }
        return false;
    }

    /**
     * @return the revocation date or null if not revoked
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * @return the revocation reason or null if not revoked
     */
    public RevocationReason getRevocationReason() {
        return revocationReason;
    }

    public RevocationInfo getRevocationInfo() {
        return revocationInfo;
    }

    /**
     * A non-null info replaces the stored one and recomputes the validity from it at
     * validationDate. A null info never clears the stored info.
     */
    public void setRevocationInfo(RevocationInfo aRevocationInfo) {
        if (aRevocationInfo != null) {
            this.revocationInfo = aRevocationInfo;
            setValidity(aRevocationInfo.getCertificateValidity(certificate, this.validationDate));
        } else {
            // self-signed certificates keep their current validity without revocation info
            if ((isRoot() && isSelfSigned()) || isSelfSigned()) {
                return;
            }
            // also if the Root is not a self signed but has no CRL dist points, there is no way to check its validity so returns a permissive state
            if (isRoot()) {
                List<CRLUrl> urls = CertificateUtils.getCRLDistributionPoints(certificate);
                if (urls == null || urls.isEmpty()) {
                    return;
                }
            }
            // Written to the field directly, so the revocation date and reason from an earlier
            // REVOKED state are left in place.
            validity = Validity.UNKNOWN;
            // Only logs. A null list is tolerated here, but addFailedAttempt would throw on one.
            if (failedAttempts == null || failedAttempts.isEmpty()) {
                // no cause was recorded for the missing revocation info
                logger.debug("RevocationInfo validity unknown: do we have not registered a cause for this?");
            }
        }
    }

    public List<RevocationInfo> getFailedAttempts() {
        return failedAttempts;
    }

    /**
     * @param aFailedAttempts new content for list of failed attempts
     */
    public void setFailedAttempts(List<RevocationInfo> aFailedAttempts) {
        // Stores the caller's list itself, so later changes made through either reference are
        // shared.
        this.failedAttempts = aFailedAttempts;
    }

    /**
     * @see List#add(Object)
     */
    public boolean addFailedAttempt(RevocationInfo aFailedAttempt) {
        return this.failedAttempts.add(aFailedAttempt);
    }

    public Set<String> getFailedConnectionAttempts() {
        return failedConnectionAttempts;
    }

    public void setFailedConnectionAttempts(Set<String> aFailedConnectionAttempts) {
        this.failedConnectionAttempts = aFailedConnectionAttempts;
    }

    /**
     * @see Set#add(Object)
     */
    public boolean addFailedConnectionAttempt(String aFailedConnectionAttempt) {
        return this.failedConnectionAttempts.add(aFailedConnectionAttempt);
    }

    public CertificateStatus getIssuerStatus() {
        return issuerStatus;
    }

    public void setIssuerStatus(CertificateStatus issuerStatus) {
        this.issuerStatus = issuerStatus;
    }

    public boolean isIntendedForTestsOnly() {
        return isIntendedForTestsOnly;
    }

    public void setIntendedForTestsOnly(boolean isIntendedForTestsOnly) {
        this.isIntendedForTestsOnly = isIntendedForTestsOnly;
    }
}
