package com.zenritia.consigno.api;

import java.io.InputStream;

/**
 * Abstract class for context classes. Holds the common fields: input stream
 * and signature type.
 * 
 *
 */
public abstract class BaseContext {

    /**
     * The input stream of document data.
     */
    private InputStream input;

    /**
     * The type of signature that is used.
     */
    private SignatureType signatureType;

    
    /**
     * Wipe method used to wipeout and close all streams.
     */
    public abstract void wipe();

	/**
	 * Gets the input.
	 *
	 * @return the input
	 */
	public InputStream getInput() {
		// Returns the stored stream itself; callers share its position and closing with this
		// context.
		return input;
	}

	/**
	 * Sets the input.
	 *
	 * @param anInputStream the new input
	 */
	public void setInput(InputStream anInputStream) {
		this.input = anInputStream;
	}

	/**
	 * Gets the signature type.
	 *
	 * @return the signatureType
	 */
	public SignatureType getSignatureType() {
		return signatureType;
	}

	/**
	 * Sets the signature type.
	 *
	 * @param aSignatureType the signatureType to set
	 */
	public void setSignatureType(SignatureType aSignatureType) {
		this.signatureType = aSignatureType;
	}
}
