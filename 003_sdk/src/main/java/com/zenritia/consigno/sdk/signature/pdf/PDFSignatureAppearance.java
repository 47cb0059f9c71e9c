package com.zenritia.consigno.sdk.signature.pdf;

import com.zenritia.consigno.api.signature.SignatureAppearance;

import org.apache.commons.lang3.StringUtils;

public class PDFSignatureAppearance {
	private String fieldName;
	private byte[] image;
	private String customText;
	private VerticalAlignment vAlignText = VerticalAlignment.TOP;
	private HorizontalAlignment hAlignText = HorizontalAlignment.LEFT;
	private SignatureAppearance signatureAppearance;

	public PDFSignatureAppearance(String fieldName) {
		// This rejects blank names as well as null ones, even though the message mentions only
		// null.
		if (StringUtils.isBlank(fieldName)) {
			throw new IllegalArgumentException("fieldName cannot be null");
		}
		this.fieldName = fieldName;
	}

	public PDFSignatureAppearance(String fieldName, byte[] image) {
		this(fieldName);
		this.image = image;
	}

	/**
	 * This constructor leaves fieldName null. getSignatureAppearance then returns the wrapped
	 * object as it is, and ignores image, text and alignment.
	 */
	public PDFSignatureAppearance(SignatureAppearance signatureAppearance) {
		this.signatureAppearance = signatureAppearance;
	}

	public String getFieldName() {
		return fieldName;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getCustomText() {
		return customText;
	}

	/**
	 * Set custom text for stamp. By default no custom text is used.
	 *
	 * @param customText
	 *            Custom stamp text.
	 */
	public void setCustomText(String customText) {
		this.customText = customText;
	}

	public VerticalAlignment getvAlignText() {
		return vAlignText;
	}

	/**
	 * Set the vertical alignment of the text. By default the value is {@link VerticalAlignment#TOP}
	 *
	 * @param vAlignText
	 *            Text vertical alignment.
	 */
	public void setvAlignText(VerticalAlignment vAlignText) {
		this.vAlignText = vAlignText;
	}

	public HorizontalAlignment gethAlignText() {
		return hAlignText;
	}

	/**
	 * Set the horizontal alignment of the text. By default the value is {@link HorizontalAlignment#LEFT}
	 *
	 * @param hAlignText
	 *            Text horizontal alignment.
	 */
	public void sethAlignText(HorizontalAlignment hAlignText) {
		this.hAlignText = hAlignText;
	}

	/**
	 * Returns an instance of {@link com.zenritia.consigno.api.signature.SignatureAppearance} that can be used to
	 * create a SignatureData object
	 */
	public SignatureAppearance getSignatureAppearance() {
		if (signatureAppearance != null) {
			return signatureAppearance;
		} else {
			// Built fresh on each call, so changes made through the setters after a call are not
			// reflected in appearances already returned.
			SignatureAppearance appearance = new SignatureAppearance(fieldName, image);
			appearance.setCustomText(customText);
			appearance.setvAlignText(vAlignText.name());
			appearance.sethAlignText(hAlignText.name());
			appearance.setRenderingMode(getRenderingMode());
			return appearance;
		}
	}

	public int getRenderingMode() {
		// This constant is always passed on as the rendering mode. Its meaning is defined by
		// SignatureAppearance.
		return 10;
	}
}
