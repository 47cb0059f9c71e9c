package com.zenritia.consigno.sdk.signature;

import java.util.Date;

/**
 * A class representing a check of the signature against revocation info (CRL or OCSP)
 */
public class RevocationInfo {

    private final Source source;

    private final Type type;

    private final SingleSignatureResult signatureResult;

    private Long revocationDate;

    private String revocationReason;

    /**
     * Indicates origin of the revocation data.
     */
    public enum Source {
        /** From the signature itself. */
        EMBEDDED,
        /** From the internet. */
        ONLINE,
        /** From a cache. */
        CACHE;

        /**
         * Convert an API object into a JSON object.
         *
         * @param aSource
         *            an API object
         * @return a JSON object
         */
        public static Source adapter(com.zenritia.consigno.api.RevocationInfo.Source aSource) {
            // Any API source other than EMBEDDED or CACHE, including one added later, maps to
            // ONLINE; a null argument throws NullPointerException at the switch.
            switch (aSource) {
                case EMBEDDED:
                    return EMBEDDED;
                case CACHE:
                    return CACHE;
                default:
                    return ONLINE;
            }
        }
    }

    /**
     * Indicates the type of the revocation data.
     */
    public enum Type {
        /** A CRL. */
        CRL,
        /** An OCSP response. */
        OCSP,
        /** Any other type. */
        OTHER;

        /**
         * Convert an API object into a JSON object.
         *
         * @param aType
         *            an API object
         * @return a JSON object
         */
        public static Type adapter(com.zenritia.consigno.api.RevocationInfo.Type aType) {
            // Any API type other than CRL or OCSP maps to OTHER, so new API types are not
            // rejected; a null argument throws NullPointerException.
            switch (aType) {
                case CRL:
                    return CRL;
                case OCSP:
                    return OCSP;
                default:
                    return OTHER;
            }
        }
    }

    /**
     * Construct a new Revocation Info
     *
     * @param aSource
     *            The Source
     * @param aType
     *            The Type
     * @param aSignatureResult
     *            SingleSignatureResult
     * @param aRevocationDate
     *            the revocation date if not valid.
     * @param aRevocationReason
     *            the revocation reason if not valid.
     */
    public RevocationInfo(Source aSource, Type aType, SingleSignatureResult aSignatureResult, Long aRevocationDate, String aRevocationReason) {
        this.source = aSource;
        this.type = aType;
        this.signatureResult = aSignatureResult;
        this.revocationDate = aRevocationDate;
        this.revocationReason = aRevocationReason;
    }

    /**
     * Convert a revocation info from the API's model.
     * 
     * @param aRevocationInfo
     *            A revocation info object
     */
    public RevocationInfo(com.zenritia.consigno.api.RevocationInfo aRevocationInfo) {
        // This constructor leaves revocationDate and revocationReason null, which callers read as
        // "not revoked".
        this.source = Source.adapter(aRevocationInfo.getSource());
        this.type = Type.adapter(aRevocationInfo.getType());
        // Source, type and signature result are all converted from the API model rather than
        // shared with it.
        this.signatureResult = new SingleSignatureResult(aRevocationInfo.getSignatureResult());
    }

    /**
     * Convert a revocation info from the API's model.
     * 
     * @param aRevocationInfo
     *            A revocation info object
     * @param aRevocationDate
     *            the revocation date
     * @param aRevocationReason
     *            the revocation reason
     */
    public RevocationInfo(com.zenritia.consigno.api.RevocationInfo aRevocationInfo, Date aRevocationDate, String aRevocationReason) {
        this(aRevocationInfo);
        // Stored as epoch milliseconds; a null date throws NullPointerException here after the
        // delegated constructor has already run.
        this.revocationDate = aRevocationDate.getTime();
        this.revocationReason = aRevocationReason;
    }
	
    /**
     * Retrieves the source
     *
     * @return the source
     */
    public Source getSource() {
        return source;
    }

    /**
     * Retrieves the type
     *
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Retrieves the signature result validity
     *
     * @return the signature result validity
     */
    public SingleSignatureResult getSignatureResult() {
        return signatureResult;
    }

    /**
     * Null unless the revocation data reported the certificate as revoked.
     */
    public Long getRevocationDate() {
        return revocationDate;
    }

    public String getRevocationReason() {
        return revocationReason;
    }
}
