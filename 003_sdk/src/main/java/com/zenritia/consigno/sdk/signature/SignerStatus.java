/*
 * Holds the outcome of checking one signer's certificate (a trust level, a validity state,
 * certificate details and optional revocation details) and reduces trust and validity to a single
 * Result. Values come either straight from the first constructor or from an API CertificateStatus,
 * whose trust and validity pass through Trust.adapter and Validity.adapter. getResult reads only
 * trust and validity; certificate and revocation details are carried for callers to inspect.
 */
package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.signature.CertificateStatus;

public class SignerStatus {
    private final Trust trust;
    private final Validity validity;
    private final CertificateInfo certificateInfo;
    /**
     * Not final because the adapting constructor assigns it only conditionally; it stays null when
     * the status carries no revocation info.
     */
    private RevocationInfo revocationInfo;

    public SignerStatus(final Trust aTrust, final Validity aValidity, final CertificateInfo aCertificateInfo, final RevocationInfo aRevocationInfo) {
        this.trust = aTrust;
        this.validity = aValidity;
        this.certificateInfo = aCertificateInfo;
        this.revocationInfo = aRevocationInfo;
    }

    /**
     * aCertificateStatus must be non-null, since its getters are called directly with no check.
     */
    public SignerStatus(final CertificateStatus aCertificateStatus) {
        this.trust = Trust.adapter(aCertificateStatus.getTrust());
        this.validity = Validity.adapter(aCertificateStatus.getValidity());
        this.certificateInfo = new CertificateInfo(aCertificateStatus.getSignerInfo(), aCertificateStatus.getIssuerStatus());
        if (aCertificateStatus.getRevocationInfo() != null) {
            // The three-argument form is used only when both date and reason are present, and the
            // reason's toString() becomes the stored text. If either is missing, only the base
            // revocation info is kept.
            if (aCertificateStatus.getRevocationDate() != null && aCertificateStatus.getRevocationReason() != null) {
                this.revocationInfo = new RevocationInfo(aCertificateStatus.getRevocationInfo(), aCertificateStatus.getRevocationDate(), aCertificateStatus.getRevocationReason().toString());
            }
            else {
                this.revocationInfo = new RevocationInfo(aCertificateStatus.getRevocationInfo());
            }
        }
    }

    public Trust getTrust() {
        return this.trust;
    }

    public Validity getValidity() {
        return this.validity;
    }
    
    public CertificateInfo getCertificateInfo() {
        return this.certificateInfo;
    }

    public RevocationInfo getRevocationInfo() {
        return this.revocationInfo;
    }

    /**
     * Looks up the trust/validity pair in a fixed table. For example, trust VALID with validity
     * NO_REVOCATION_CHECK gives SUCCESS, while SELF_SIGNED with the same validity gives WARNING.
     * EXPIRED, INVALID, NOT_YET_VALID and REVOKED give FAILURE whatever the trust. Both fields
     * must be non-null, because a switch on null throws NullPointerException.
     */
    public Result getResult() {
        switch (this.trust) {
            case VALID: {
                switch (this.validity) {
                    case VALID: 
                    case NO_REVOCATION_CHECK: {
                        return Result.SUCCESS;
                    }
                    case EXPIRED:
                    case INVALID:
                    case NOT_YET_VALID:
                    case REVOKED:{
                        return Result.FAILURE;
                    }
                    case EVALUATION_PURPOSE: 
                    case UNKNOWN: {
                        return Result.WARNING;
                    }
                    default: {
                        return Result.UNKNOWN;
                    }
                }
            }
            // Untrusted or self-signed certificates never reach SUCCESS. Even a validity with no
            // case of its own falls to WARNING here, not UNKNOWN.
            case SELF_SIGNED: 
            case NOT_TRUSTED: {
                switch (this.validity) {
                    case VALID: 
                    case NO_REVOCATION_CHECK: {
                        return Result.WARNING;
                    }
                    case EXPIRED:
                    case INVALID:
                    case NOT_YET_VALID:
                    case REVOKED: {
                        return Result.FAILURE;
                    }
                    case EVALUATION_PURPOSE: 
                    case UNKNOWN: {
                        return Result.WARNING;
                    }
                    default: {
                        return Result.WARNING;
                    }
                }
            }
            // Reached for Trust.UNKNOWN. A good validity still yields only UNKNOWN, so this branch
            // never returns SUCCESS.
            default: {
                switch (this.validity) {
                    case VALID: 
                    case NO_REVOCATION_CHECK: {
                        return Result.UNKNOWN;
                    }
                    case EXPIRED:
                    case INVALID:
                    case NOT_YET_VALID:
                    case REVOKED: {
                        return Result.FAILURE;
                    }
                    case EVALUATION_PURPOSE: 
                    case UNKNOWN: {
                        return Result.WARNING;
                    }
                    default: {
                        return Result.UNKNOWN;
                    }
                }
            }
        }
    }
}
