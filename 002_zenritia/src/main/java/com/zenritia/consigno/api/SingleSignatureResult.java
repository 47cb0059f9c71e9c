/*
 * Combines three checks on one signature into one status: the digest flag, the signer certificate
 * status and an optional timestamp. Each check that is present is merged by taking the
 * highest-weight ValidationResult. A stored exception overrides all of them.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.signature.CertificateStatus;

public class SingleSignatureResult extends BaseResult {

	/**
	 * Null means the digest was never checked and maps to UNKNOWN.
	 */
	private Boolean isDigestVerified;
	private SignatureTimestamp signatureTimestamp;
	private CertificateStatus signerStatus;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SingleSignatureResult [");
		if (getValidationResult() != null) {
			sb.append("Validation Result=" + getValidationResult() + ", ");
		}
		if (getException() != null) {
			sb.append("exception=" + getException().getMessage() + ", ");
		}
		if (isDigestVerified != null) {
			sb.append("isDigestVerified=" + isDigestVerified + ", ");
		}
		if (signerStatus != null) {
			sb.append("signerStatus=" + signerStatus + ", ");
		}
		if (signatureTimestamp != null) {
			sb.append("signatureTimestamp=" + signatureTimestamp);
		}
		sb.append("]");
		return sb.toString();
	}

	public ValidationResult getValidationResult() {
		// An exception short-circuits to FAILURE whatever the other checks say.
		if (getException() != null) {
			return ValidationResult.FAILURE;
		}
		ValidationResult result = ValidationResult.convert(isDigestVerified);
		if (signerStatus != null) {
			// Example: digest TRUE gives SUCCESS(0) and signer UNKNOWN(1) gives UNKNOWN; a
			// timestamp with FAILURE(5) then makes the result FAILURE.
			result = ValidationResult.getWorstResult(result, signerStatus.getValidationResult());
		}
		if (signatureTimestamp != null) {
			result = ValidationResult.getWorstResult(result, signatureTimestamp.getValidationResult());
		}
		return result;
	}

	public Boolean isDigestVerified() {
		return isDigestVerified;
	}

	public void setDigestVerified(Boolean isDigestVerified) {
		this.isDigestVerified = isDigestVerified;
	}

	public SignatureTimestamp getSignatureTimestamp() {
		return signatureTimestamp;
	}

	public void setSignatureTimestamp(SignatureTimestamp signatureTimestamp) {
		this.signatureTimestamp = signatureTimestamp;
	}

	public CertificateStatus getSignerStatus() {
		return signerStatus;
	}

	public void setSignerStatus(CertificateStatus signerStatus) {
		this.signerStatus = signerStatus;
	}
}
