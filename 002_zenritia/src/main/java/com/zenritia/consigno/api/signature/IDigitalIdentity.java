/*
 * Describes a signing identity: its certificates, chain, private key and signing, verification and
 * issuer certificates, plus revocation data as CRLs, OCSP responses or revocation info per
 * certificate, and checks for revocation, expiry and LTV, some tied to a timestamp or signing
 * date.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.exceptions.ApiException;

import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public interface IDigitalIdentity
{
	String getSecurityProviderName();

	X509Certificate[] getCertificates();

	X509Certificate[] getCertificateChain();

	PrivateKey getPrivateKey();

	X509Certificate getSigningCertificate();

	X509Certificate getVerificationCertificate();

	X509Certificate getIssuerCertificate();

	X509CRL[] getCRLs();

	BasicOCSPResp getOCSPResponse(Date aTimestampDate);

	Map<X509Certificate, RevocationInfo> getRevocationInfos(Date aSigningTime);
	/**
	 * Only the revocation check declares ApiException; expiry and LTV checks return a plain
	 * boolean.
	 */
	boolean isRevoked() throws ApiException;
	boolean isExpired();

	boolean isLTVenabled(Date aTimestampDate);
}
