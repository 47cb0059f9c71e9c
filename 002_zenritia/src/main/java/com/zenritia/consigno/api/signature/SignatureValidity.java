package com.zenritia.consigno.api.signature;

/**
 * Weights are distinct powers of two. A higher weight means a worse outcome.
 */
public enum SignatureValidity {

    /**
     * No signature found
     */
    UNSIGNED(0),

    /**
     * The signature is valid
     */
    VALID(1),

    /**
     * The signature is valid but the identity is not trusted
     */
    IDENTITY_NOT_TRUSTED(2),

    /**
     * The signature is valid but the identity is revoked
     */
    REVOKED(4),

    /**
     * The signature is invalid
     */
    INVALID(8),

    /**
     * An unexpected error occurred
     */
    ERROR(16);

    private int weight;

    private SignatureValidity(final int aWeight) {
        this.weight = aWeight;
    }

    /**
     * With no arguments the result is UNSIGNED. A null element throws an NPE. On equal weights the
     * first value seen is kept. Example: VALID(1) and REVOKED(4) give REVOKED.
     */
    public static SignatureValidity getWorstResult(final SignatureValidity... aSignatureValidity) {
        SignatureValidity finalResult = UNSIGNED;
        for (final SignatureValidity result : aSignatureValidity) {
            if (result.weight > finalResult.weight) {
                finalResult = result;
            }
        }
        return finalResult;
    }

}
