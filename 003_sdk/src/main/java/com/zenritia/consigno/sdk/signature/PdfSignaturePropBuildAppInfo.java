package com.zenritia.consigno.sdk.signature;

/**
 * Prop_Build meta information.
 */
public class PdfSignaturePropBuildAppInfo {

	/**
	 * Name of the application.
	 */
	private String name;

	/**
	 * Types of operating systems supported.
	 */
	private String[] os;

	/**
	 * The revision of the ISO32000 specification used.
	 */
	private Float r;

	/**
	 * The revision of the extension to the ISO32000 specification used
	 */
	private String rex;

	/**
	 * Identifies a PDF Signer Application.
	 */
	private String id;

	/**
	 * If present and true, indicates that the signature binds the document to
	 * the user identity in a secure manner for this signature.
	 */
	private Boolean trustedMode;

	/**
	 * Creates a new PdfSignaturePropBuildAppInfo.
	 * 
	 * @param apiPropBuildAppInfo
	 */
	public PdfSignaturePropBuildAppInfo(
			com.zenritia.consigno.api.pdf.PdfSignaturePropBuildAppInfo apiPropBuildAppInfo) {
		// A null source leaves every field null, so every getter may return null.
		if (apiPropBuildAppInfo != null) {
			this.name = apiPropBuildAppInfo.getName();
			// The array is held by reference, so changes made through getOs are shared with the
			// API object.
			this.os = apiPropBuildAppInfo.getOs();
			this.r = apiPropBuildAppInfo.getR();
			this.rex = apiPropBuildAppInfo.getRex();
			this.id = apiPropBuildAppInfo.getId();
			this.trustedMode = apiPropBuildAppInfo.isTrustedMode();
		}
	}

	/**
	 * @see com.zenritia.consigno.api.pdf.PdfSignaturePropBuildAppInfo#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see com.zenritia.consigno.api.pdf.PdfSignaturePropBuildAppInfo#getOs()
	 */
	public String[] getOs() {
		return os;
	}

	/**
	 * @see com.zenritia.consigno.api.pdf.PdfSignaturePropBuildAppInfo#getR()
	 */
	public Float getR() {
		return r;
	}

	/**
	 * @see com.zenritia.consigno.api.pdf.PdfSignaturePropBuildAppInfo#getRex()
	 */
	public String getRex() {
		return rex;
	}

	/**
	 * @see com.zenritia.consigno.api.pdf.PdfSignaturePropBuildAppInfo#getId()
	 */
	public String getId() {
		return id;
	}

	/**
	 * @see com.zenritia.consigno.api.pdf.PdfSignaturePropBuildAppInfo#isTrustedMode()
	 */
	public Boolean isTrustedMode() {
		return trustedMode;
	}

}
