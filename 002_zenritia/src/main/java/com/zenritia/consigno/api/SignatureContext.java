package com.zenritia.consigno.api;

import java.io.OutputStream;

/**
 * Defines the context information used by a {@link Signature} signing operation.
 *
 */
public class SignatureContext extends BaseContext {
	
	/** the certificate to use for the signature */
	private Certificate certificate;
	
	/** the signature result output stream */
	private OutputStream output;
	
	/*
	 * (non-Javadoc)
	 * @see com.zenritia.consigno.api.BaseContext#wipe()
	 */
	@Override
	public void wipe() {
		// Throws NullPointerException if no certificate was ever set.
		certificate.wipe();
	}

	/**
	 * Returns the certificate to use for this signature operation.
	 * @return the certificate to use for this signature operation.
	 */
	public Certificate getCertificate() {
		// May be null until setCertificate is called; wipe() assumes it is set.
		return certificate;
	}
	
	/**
	 * Updates the certificate to use for this signature operation.
	 * @param aCertificate the certificate
	 */
	public void setCertificate(Certificate aCertificate) {
		this.certificate = aCertificate;
	}
	
	/**
	 * Returns the result output stream of this signature operation.
	 * @return the result output stream of this signature operation.
	 */
	public OutputStream getOutput() {
		return output;
	}
		
	/**
	 * Updates the result output stream of this signature operation.
	 * @param anOutputStream the result output stream
	 */
	public void setOutput(OutputStream anOutputStream) {
		this.output = anOutputStream;
	}
}
