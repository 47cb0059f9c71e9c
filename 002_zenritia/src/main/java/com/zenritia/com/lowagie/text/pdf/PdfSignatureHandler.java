/*
 * Contract for signature handlers: update feeds them document bytes, then they produce an encoded
 * PKCS#7 signature or the authenticated attribute bytes.
 */
package com.zenritia.com.lowagie.text.pdf;

import com.lowagie.text.pdf.TSAClient;

import java.security.SignatureException;
import java.util.Calendar;

public interface PdfSignatureHandler {
	public void update(byte[] buffer, int offset, int count)
			throws SignatureException;

	public byte[] getEncodedPKCS7(byte[] hash, Calendar cal, TSAClient tsaClient,
								  byte[] ocsp);

	public byte[] getAuthenticatedAttributeBytes(byte[] secondDigest,
												 Calendar signingTime, byte[] ocsp);
}
