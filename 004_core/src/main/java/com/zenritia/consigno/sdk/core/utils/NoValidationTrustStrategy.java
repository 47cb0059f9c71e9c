/*
 * HttpClient trust strategy whose isTrusted always answers false, so each certificate chain falls
 * through to the standard trust manager check.
 */
package com.zenritia.consigno.sdk.core.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class NoValidationTrustStrategy implements TrustStrategy {
	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		return false;
	}
}
