/*
 * Contract for loaders that build a digital identity from a Certificate, tell whether an X509
 * certificate is a Zenritia one, and release what they hold.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.exceptions.ApiException;

import java.security.cert.X509Certificate;

public interface ICertificateLoader
{
	IDigitalIdentity getDigitalIdentity(Certificate aCertificate) throws ApiException;

	boolean isZenritiaCertificate(X509Certificate aCertificate);

	void releaseDigitalIdentity();
}
