/*
 * Mirrors the API's certificate trust levels as an SDK enum.
 */
package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.signature.CertificateStatus;

public enum Trust {
    UNKNOWN, NOT_TRUSTED, SELF_SIGNED, VALID;

    /**
     * The three matching API constants map by name, and every other API constant becomes UNKNOWN,
     * which SignerStatus.getResult never rates as SUCCESS.
     */
    public static Trust adapter(final CertificateStatus.Trust aTrust) {
        switch (aTrust) {
            case NOT_TRUSTED: {
                return Trust.NOT_TRUSTED;
            }
            case SELF_SIGNED: {
                return Trust.SELF_SIGNED;
            }
            case VALID: {
                return Trust.VALID;
            }
            default: {
                return Trust.UNKNOWN;
            }
        }
    }
}
