package com.zenritia.consigno.sdk.signature;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.Date;

public class SignatureTimestamp {

    private final Long date;

    private SingleSignatureResult signatureResult;

    /**
     * Constructor for a timestamp
     * 
     * @param aDateInMillis
     *            date of the timestamp
     * @param aSingleSignatureResult
     *            validation result of the signature on the timestamp
     */
    public SignatureTimestamp(Long aDateInMillis, SingleSignatureResult aSingleSignatureResult) {
        this.date = aDateInMillis;
        this.signatureResult = aSingleSignatureResult;
    }

    /**
     * Convert a SignatureTimestamp model from the API to a SignatureTimestamp
     * 
     * @param aSignatureTimestamp
     *            timestamp model object to be converted
     */
    public SignatureTimestamp(com.zenritia.consigno.api.SignatureTimestamp aSignatureTimestamp) {
        // The API date must be non-null; it is kept as epoch milliseconds.
        this.date = new Long(aSignatureTimestamp.getDate().getTime());
        // Unsigned timestamps leave signatureResult null, which isSigned and isValid rely on.
        if (aSignatureTimestamp.isSigned()) {
            this.signatureResult = new SingleSignatureResult(aSignatureTimestamp.getSignatureResult());
        }
    }

    /**
     * @return the date
     */
    public Long getDate() {
        return date;
    }

    /**
     * @return the signatureResult
     */
    public SingleSignatureResult getSignatureResult() {
        return signatureResult;
    }

    /**
     * @return true if the timestamp is signed.
     */
    public boolean isSigned() {
        return signatureResult != null;
    }

    /**
     * @return true if the timestamp is valid.
     */
    public boolean isValid() {
        if (isSigned()) {
            return signatureResult.getResult() == Result.SUCCESS;
        }
        // An unsigned timestamp is treated as valid and as SUCCESS because there is no signature
        // to fail.
        return true;
    }

    public Result getResult() {
        if (signatureResult != null) {
            return signatureResult.getResult();
        }
        return Result.SUCCESS;
    }

    /**
     * Override the Date object to display it legibly at JSON serialization.
     * 
     * @return the date of the timestamp
     */
    @JsonGetter("date")
    private Date getJSONdate() {
        return new Date(date);
    }
}
