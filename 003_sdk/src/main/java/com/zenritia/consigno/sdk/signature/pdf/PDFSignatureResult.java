/*
 * Builds a PDF-level validation result from an API result. It wraps each per-signature result,
 * copies document facts such as certification level, revision count, unsigned changes and DSS
 * presence, then applies custom rules and the validation date. Last, it computes an overall Result
 * as the worst of a starting value and every signature's result. That value is cached in the
 * inherited result field, which getResult reuses.
 */
package com.zenritia.consigno.sdk.signature.pdf;

import com.zenritia.consigno.api.pdf.PdfSignatureResult;
import com.zenritia.consigno.api.pdf.PdfSingleSignatureResult;
import com.zenritia.consigno.sdk.signature.CertificationLevel;
import com.zenritia.consigno.sdk.signature.PDFSingleSignatureResult;
import com.zenritia.consigno.sdk.signature.Result;
import com.zenritia.consigno.sdk.signature.SignatureResult;
import com.zenritia.consigno.sdk.signature.SingleSignatureResult;

import java.util.Date;
import java.util.List;

public class PDFSignatureResult extends SignatureResult {
	private final CertificationLevel certificationLevel;
	private final int totalRevisions;
	/**
	 * The constructor always overwrites this default from the source result.
	 */
	private boolean includesUnsignedChanges = true;
	private boolean hasDSS = false;

	public PDFSignatureResult(PdfSignatureResult aSignatureResult, String aCustomRulesSpELExpression,
			Date aValidationDate) {
		for (PdfSingleSignatureResult pdfSsr : aSignatureResult.getPdfSingleSignatureResults()) {
			PDFSingleSignatureResult ssr = new PDFSingleSignatureResult(pdfSsr);
			getResults().add(ssr);
		}

		// The API and SDK certification levels are separate enum types, so the level is mapped
		// across by its string value.
		this.certificationLevel = CertificationLevel.fromName(aSignatureResult.getCertificationLevel().value());
		this.totalRevisions = aSignatureResult.getTotalRevisions();
		this.includesUnsignedChanges = aSignatureResult.includesUnsignedChanges();
		this.hasDSS = aSignatureResult.hasDSS();

		// The result is computed only after custom rules and the validation date are applied, so
		// it reflects whatever they change.
		this.applyCustomRules(aCustomRulesSpELExpression);
		this.setValidationDate(aValidationDate);
		this.result = this.computeResult();
	}


	public CertificationLevel getCertificationLevel() {
		return certificationLevel;
	}

	public int getTotalRevisions() {
		return totalRevisions;
	}

	public boolean isCertified() {
		if (this.getCertificationLevel() != null) {
			return this.getCertificationLevel() == CertificationLevel.NO_CERTIFICATION ? false : true;
		}
		return false;
	}
	
	/**
	 * LTV is enabled if there are results and all single results are LTV enabled
	 */
	public boolean isLTVEnabled() {
		List<SingleSignatureResult> results = this.getResults();
		if (results == null || results.isEmpty()) {
			return false;
		}
		for (SingleSignatureResult result : results) {
			// Results that are not PDFSingleSignatureResult are skipped and do not block LTV.
			if (result instanceof PDFSingleSignatureResult && !((PDFSingleSignatureResult) result).isLTVEnabled()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Falls back to computing when nothing is cached. Only the final branch of computeResult
	 * stores its value.
	 */
	public Result getResult() {
		if (this.result != null) {
			return this.result;
		} else {
			return computeResult();
		}
	}
	
	/**
	 * Precedence: an exception gives FAILURE, and no signatures gives UNSIGNED; neither of these
	 * is cached. Otherwise, the start is SUCCESS, or SUCCESS_WITH_UNSIGNED_CHANGES when unsigned
	 * changes exist, and that start is folded with each signature's result through getWorstResult.
	 */
	public Result computeResult() {
		if (this.getException() != null) {
			return Result.FAILURE;
		}
		
		if (this.getResults().isEmpty()) {
			return Result.UNSIGNED;
		}

		Result r = Result.SUCCESS;
		if (this.includesUnsignedChanges) {
			r = Result.SUCCESS_WITH_UNSIGNED_CHANGES;
		}

		for (SingleSignatureResult ssr : getResults()) {
			r = Result.getWorstResult(r, ssr.getResult());
		}

		this.result = r;
		return result;
	}

	public boolean includesUnsignedChanges() {
		return this.includesUnsignedChanges;
	}

	public boolean hasDSS() {
		return this.hasDSS;
	}
}
