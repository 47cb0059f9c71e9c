package com.zenritia.consigno.api;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

/**
 * A Factory which allows to build those types. <br/><ul>
 * <li> Signature </li>
 * <li> SignatureCollection </li></ul>
 */
public class SignatureFactory {

	/**
	 * Creates a new Signature instance with a given SignatureContext content.
	 *
	 * @param aSignatureContext a given SignatureContext object.
	 * @return Signature type.
	 * @throws APIInitializationException impossible to construct the signature.
	 */
	public Signature create(SignatureContext aSignatureContext) throws APIInitializationException {
		Signature signature = null;
		// A null signature type throws NullPointerException in this switch before any signature is
		// created.
		switch (aSignatureContext.getSignatureType()) {
			case PDF:
				// PDF signing needs the appearance and reason fields that only PDFSignatureContext
				// carries.
				if ( aSignatureContext instanceof PDFSignatureContext ) {
					PDFSignatureContext signatureContext = (PDFSignatureContext) aSignatureContext;
					signature = new PDFSignature(signatureContext);
				} else {
					throw new IllegalArgumentException("Try to create a PDF Signature with a Signature Context which is not compatible");
				}
				break;
			case ENVELOPED:
				signature = new EnvelopedSignature(aSignatureContext);
				break;
			case DETACHED:
				signature = new DetachedSignature(aSignatureContext);
				break;
			default:
				throw new IllegalStateException("Unable to deal with the context: " + aSignatureContext);
		
		}
		return signature;
	}

	/**
	 * Creates a new SignatureCollection instance based on a SignatureContextCollection.
	 *
	 * @param aSignatureContextCollection a given SignatureContextCollection object.
	 * @return always null.
	 */
	public SignatureCollection create(SignatureContextCollection aSignatureContextCollection) {
		// Always returns null; callers get no collection from this overload.
		return null;
	}

	/**
	 * Creates a new Signature instance with a given ValidationContext content.
	 *
	 * @param aValidationContext a given ValidationContext object.
	 * @return Signature type.
	 * @throws APIInitializationException impossible to construct the signature.
	 */
	public Signature create(ValidationContext aValidationContext) throws APIInitializationException {
		Signature signature = null;
		switch (aValidationContext.getSignatureType()) {
			case PDF:
				// No subclass check is needed here because PDF validation uses only the plain
				// ValidationContext.
				signature = new PDFSignature(aValidationContext);
				break;
			case ENVELOPED:
				signature = new EnvelopedSignature(aValidationContext);
				break;
			case DETACHED:
				signature = new DetachedSignature(aValidationContext);
				break;
			default:
				throw new IllegalStateException("Unable to deal with the context: " + aValidationContext);
		
		}
		return signature;
	}

	/**
	 * Creates a new SignatureCollection instance based on a ValidationContextCollection.
	 *
	 * @param aValidationContextCollection a given ValidationContextCollection object.
	 * @return always null.
	 */
	public SignatureCollection create(ValidationContextCollection aValidationContextCollection) {
		// Always returns null, just like the context-collection overload.
		return null;
	}

}
