package com.zenritia.consigno.api;

import java.net.URL;

/**
 * Defines the appearance of signature at fields of PDFs.
 */
public class PDFSignatureAppearance {

	/** field name in the pdf to use as reference. */
	private String fieldName;
	/** image specified for appearance signature. */
	private URL image;
	/**
	 * Return field name.
	 * @return a field name.
	 */
	public String getFieldName() {
		// Field name in the PDF used as the signature reference; may be null if never set.
		return fieldName;
	}
	/**
	 * Set a new field name.
	 * @param fieldName a field name
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	/**
	 * Return the image URL.
	 * @return a image URL.
	 */
	public URL getImage() {
		// Image for the signature appearance, or null when none was set.
		return image;
	}
	/**
	 * Set a new image URL.
	 * @param image a image URL.
	 */
	public void setImage(URL image) {
		this.image = image;
	}

}
