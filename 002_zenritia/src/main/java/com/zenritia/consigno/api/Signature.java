package com.zenritia.consigno.api;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiException;

/**
 * Represent the API for a signature operation.
 */
public abstract class Signature {

	/** reference to the signature context. */ 
	private SignatureContext signatureContext;
	
	/** reference to the validation context. */ 
	private ValidationContext validationContext;

	/**
	 * Constructor to Signature type.
	 *
	 * @param aSignatureContext a given signature context.
	 * @throws APIInitializationException if the API is not properly initialized.
	 */
	Signature(SignatureContext aSignatureContext) throws APIInitializationException {
		// Delegates to the no-arg constructor so initialization is verified before any context is
		// stored.
		this();
		signatureContext = aSignatureContext;
	}

	/**
	 * Constructor to Validation type.
	 *
	 * @param aValidationContext a given validation context.
	 * @throws APIInitializationException if the API is not properly initialized.
	 */
	Signature(ValidationContext aValidationContext) throws APIInitializationException {
		this();
		validationContext = aValidationContext;
	}

	/**
	 * Common constructor, verifies the API initialization.
	 *
	 * @throws APIInitializationException if the API is not properly initialized.
	 */
	Signature() throws APIInitializationException {
		// Every construction path runs through here; an uninitialized API throws before an
		// instance exists.
		ApiInitializer.INSTANCE.verify();
	}

	/**
	 * Perform the digital signature of the documents.
	 *
	 * @return the signature result.
	 * @throws APIInitializationException if the API is not properly initialized.
	 * @throws ApiException if the signature feature is not authorized
	 */
	public abstract SignatureResult sign() throws ApiException, APIInitializationException;

	/**
	 * Validate the signatures.
	 *
	 * @return the signature result.
	 * @throws APIInitializationException if the API is not properly initialized.
	 * @throws ApiException if the validation feature is not authorized
	 */
	public abstract SignatureResult validate() throws ApiException, APIInitializationException;

	/**
	 * Return the current reference to the signature context.
	 *
	 * @return the current reference to the signature context.
	 */
	protected final SignatureContext getSignatureContext() {
		// Null for instances built with a ValidationContext.
		return signatureContext;
	}
	
	/**
	 * Return the current reference to the validation context.
	 *
	 * @return the current reference to the validation context.
	 */
	protected final ValidationContext getValidationContext() {
		// Null for instances built with a SignatureContext.
		return validationContext;
	}
	
}
