/*
 * Combines the checks on one signature (digest integrity, timestamp and signer status) into a
 * single Result that is fixed at construction. Two constructors gather the parts, either directly
 * or from the API result, and then call computeResult. The exception constructor skips that step
 * and records FAILURE.
 */
package com.zenritia.consigno.sdk.signature;

public class SingleSignatureResult {
    private final Result result;
    private Boolean integrity;
    private SignatureTimestamp signatureTimestamp;
    private SignerStatus signerStatus;

    private Exception exception;

    public SingleSignatureResult(final Boolean anIntegrity, final SignatureTimestamp aSignatureTimestamp, final SignerStatus aSignerStatus) {
        this.integrity = anIntegrity;
        this.signatureTimestamp = aSignatureTimestamp;
        this.signerStatus = aSignerStatus;
        // Must come after all three parts are assigned, because computeResult reads them.
        this.result = this.computeResult();
    }

    public SingleSignatureResult(final com.zenritia.consigno.api.SingleSignatureResult aSingleSignatureResult) {
        this.integrity = aSingleSignatureResult.isDigestVerified();
        this.signatureTimestamp = new SignatureTimestamp(aSingleSignatureResult.getSignatureTimestamp());
        this.signerStatus = new SignerStatus(aSingleSignatureResult.getSignerStatus());
        this.result = this.computeResult();
    }

    /**
     * Used when validation itself threw. Integrity, timestamp and signer status stay null here, so
     * callers should check getResult before reading them.
     */
    public SingleSignatureResult(final Exception anException) {
        this.exception = anException;
        this.result = Result.FAILURE;
    }

    public Result getResult() {
        return this.result;
    }

    public Boolean getIntegrity() {
        return integrity;
    }

    public SignatureTimestamp getSignatureTimestamp() {
        return signatureTimestamp;
    }

    public SignerStatus getSignerStatus() {
        return signerStatus;
    }

    /**
     * Starts from the integrity flag as converted by Result.convert. It then keeps the worse of
     * that and the result of each non-null part via Result.getWorstResult; a null signer status or
     * timestamp is simply left out of the comparison.
     */
    private Result computeResult() {
        if (this.exception != null) {
            return Result.FAILURE;
        }

        Result result = Result.convert(this.integrity);
        if (this.signerStatus != null) {
            result = Result.getWorstResult(result, this.signerStatus.getResult());
        }
        if (this.signatureTimestamp != null) {
            result = Result.getWorstResult(result, this.signatureTimestamp.getResult());
        }
        return result;
    }
}
