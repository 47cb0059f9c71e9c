package com.zenritia.consigno.sdk.signature.pdf;

import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

/**
 * The two calls form one process: startProcess produces the ID and the digest info, and endProcess
 * takes back that ID plus the signature over that digest info.
 */
public interface ISignatureRoom {
	
	/**
	 * Prepares external signature process. This method will return a "digest info" that external library will have to sign.
	 * The signed "digest info" and the ID generated will be required as input to the endProcess method.
	 * 
	 * @param is Input stream of PDF file
	 * @param pemCert X509Certificate that will be used to sign
	 * @return An ExternalSignaturePreparation object containing the ID and digest info
	 */
	public ExternalSignaturePreparation startProcess(InputStream is, X509Certificate pemCert) throws SdkException;

	
	/**
	 * External signature finalization method.
	 * 
	 * @param aProcessId : The process ID returned during the {@link ISignatureRoom#startProcess(java.io.InputStream, java.security.cert.X509Certificate)} call.
	 * @param signature The external signature to consume on the input PDF file.
	 * @param outputStream The output stream to write the final signed PDF file.
	 */
	public void endProcess(String aProcessId, byte[] signature, OutputStream outputStream) throws SdkException;
}
