package com.zenritia.consigno.api;

/**
 * Selects the signature format; the enveloped ACL signer accepts only ENVELOPED and DETACHED.
 */
public enum SignatureType {

    /**
     * Signature for a PDF document.
     */
    PDF,
    /**
     * Signature for an enveloped signature (PKCS #7).
     */
    ENVELOPED,
    /**
     * Signature for a detached signature (PKCS #7).
     */
    DETACHED,
    /**
     * Basic signature.
     */
    BASIC;

}
