package com.zenritia.consigno.api;

/**
 * Defines the context information used by a PDF {@link Signature} signing operation: the common
 * signing information plus the visible appearance, the reason and the certification level.
 */
public class PDFSignatureContext extends SignatureContext {

	/** the appearance of the signature, null for the default one */
	private PDFSignatureAppearance appearance;

	/** the reason of the signature */
	private String reason;

	/** the certification level: noCertification, allowFormFilling or noChangesAllowed */
	private String certificationLevel;

	/**
	 * Returns the appearance of the signature.
	 * @return the appearance, or null when none was set.
	 */
	public PDFSignatureAppearance getAppearance() {
		return appearance;
	}

	/**
	 * Updates the appearance of the signature.
	 * @param anAppearance the appearance
	 */
	public void setAppearance(PDFSignatureAppearance anAppearance) {
		// Null leaves the default appearance.
		this.appearance = anAppearance;
	}

	/**
	 * Returns the reason of the signature.
	 * @return the reason.
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Updates the reason of the signature.
	 * @param aReason the reason
	 */
	public void setReason(String aReason) {
		this.reason = aReason;
	}

	/**
	 * Returns the certification level of the signature.
	 * @return the certification level.
	 */
	public String getCertificationLevel() {
		return certificationLevel;
	}

	/**
	 * Updates the certification level of the signature.
	 * @param aCertificationLevel the certification level
	 */
	public void setCertificationLevel(String aCertificationLevel) {
		// Stored as given; the value is not checked against the three level names here.
		this.certificationLevel = aCertificationLevel;
	}
}
