package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.pdf.PdfSingleSignatureResult;

/**
 * Results about a single signature in a pdf document
 */
public class PDFSingleSignatureResult extends SingleSignatureResult {

	/**
	 * The revision number of the signature.
	 */
	private final int revision;

	/**
	 * The name of the signature field.
	 */
	private final String signatureFieldName;

	/**
	 * The page number of the page containing the signature field.
	 */
	private final int pageNumber;

	/**
	 * The signature reason provided in the signature data.
	 */
	private final String signatureReason;

	/**
	 * Whether this signature contains LTV information
	 */
	private final boolean ltvEnabled;

	/**
	 * Prop_Build meta information. Not null.
	 */
	private final PdfSignaturePropBuildAppInfo propBuildAppInfo;

	/**
	 * Create a new PDFSingleSignatureResult object.
	 */
	public PDFSingleSignatureResult(
			PdfSingleSignatureResult aPdfSingleSignatureResult) {
		super(aPdfSingleSignatureResult);

		this.revision = aPdfSingleSignatureResult.getRevision();
		this.signatureFieldName = aPdfSingleSignatureResult
				.getSignatureFieldName();
		this.pageNumber = aPdfSingleSignatureResult.getPageNumber();
		this.signatureReason = aPdfSingleSignatureResult.getSignatureReason();
		// Taken from isLTVCompliant on the API object but exposed as isLTVEnabled.
		this.ltvEnabled = aPdfSingleSignatureResult.isLTVCompliant();
		// A wrapper is always created, even for a null source, so getPropBuildAppInfo never
		// returns null.
		this.propBuildAppInfo = new PdfSignaturePropBuildAppInfo(
				aPdfSingleSignatureResult.getPropBuildAppInfo());
	}

	/**
	 * @see PdfSingleSignatureResult#getRevision()
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * @see PdfSingleSignatureResult#getSignatureFieldName()
	 */
	public String getSignatureFieldName() {
		return signatureFieldName;
	}

	/**
	 * @see PdfSingleSignatureResult#getPageNumber()
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * @see PdfSingleSignatureResult#getSignatureReason()
	 */
	public String getSignatureReason() {
		return signatureReason;
	}

	/**
	 * @see PdfSingleSignatureResult#isLTVCompliant()
	 */
	public boolean isLTVEnabled() {
		return ltvEnabled;
	}

	/**
	 * @see PdfSingleSignatureResult#getPropBuildAppInfo()
	 */
	public PdfSignaturePropBuildAppInfo getPropBuildAppInfo() {
		return this.propBuildAppInfo;
	}

}
