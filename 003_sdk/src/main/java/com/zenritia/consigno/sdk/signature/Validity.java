/*
 * Mirrors the API's certificate validity states by name. The one exception is EVALUATION_PURPOSE,
 * whose mapped value comes from shared static state.
 */
package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.signature.CertificateStatus;

public enum Validity {
    UNKNOWN, VALID, INVALID, NOT_YET_VALID, EXPIRED, REVOKED, NO_REVOCATION_CHECK, EVALUATION_PURPOSE;

    /**
     * Shared by every caller of adapter, so a change made through setEvaluationValidity affects
     * all later mappings. For example, setting VALID makes an evaluation certificate with trust
     * VALID score SUCCESS instead of WARNING in SignerStatus.getResult.
     */
    private static Validity evaluationValidity = EVALUATION_PURPOSE;
    
    static void setEvaluationValidity(final Validity aValidity) {
        evaluationValidity = aValidity;
    }

    /**
     * Any API constant without a named case maps to UNKNOWN.
     */
    public static Validity adapter(final CertificateStatus.Validity aValidity) {
        switch (aValidity) {
            case VALID: {
                return Validity.VALID;
            }
            case INVALID: {
                return Validity.INVALID;
            }
            case NOT_YET_VALID: {
                return Validity.NOT_YET_VALID;
            }
            case EXPIRED: {
                return Validity.EXPIRED;
            }
            case REVOKED: {
                return Validity.REVOKED;
            }
            case NO_REVOCATION_CHECK: {
                return Validity.NO_REVOCATION_CHECK;
            }
            case EVALUATION_PURPOSE: {
                return Validity.evaluationValidity;
            }
            default: {
                return Validity.UNKNOWN;
            }
        }
    }
}
