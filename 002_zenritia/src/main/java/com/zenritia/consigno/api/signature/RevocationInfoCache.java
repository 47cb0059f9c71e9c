/*
 * Keeps revocation data in memory: OCSP results per certificate, CRL results both per certificate
 * and per distribution point URL, and timestamp server certificates per URL. Getters give null for
 * a null key or a miss, while the store methods reject null arguments with
 * IllegalArgumentException. A CRL stored for one certificate is also indexed by its URL, so any
 * other certificate sharing that distribution point can find it by URL.
 */
package com.zenritia.consigno.api.signature;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RevocationInfoCache {

	private final Map<X509Certificate, OCSPRevocationInfo> ocspRevocationInfosByCertificate = new HashMap<X509Certificate, OCSPRevocationInfo>();

	private final Map<X509Certificate, CRLRevocationInfo> crlRevocationInfosByCertificate = new HashMap<X509Certificate, CRLRevocationInfo>();

	private final Map<String, CRLRevocationInfo> crlRevocationInfosByUrl = new HashMap<String, CRLRevocationInfo>();

	private final Map<String, X509Certificate> tsaCertificatesByUrl = new HashMap<String, X509Certificate>();

	/**
	 * Looks up the same URL-keyed map as the String overload, using the URL held by the CRLUrl.
	 */
	public CRLRevocationInfo getCRLRevocationInfo(CRLUrl aCRLUrl) {
		if (aCRLUrl == null) {
			return null;
		}

		CRLRevocationInfo info = crlRevocationInfosByUrl.get(aCRLUrl.getUrl());
		if (info != null) {
			return info;
		}
		return null;
	}

	public OCSPRevocationInfo getOCSPRevocationInfo(X509Certificate aCertificate) {
		if (aCertificate == null) {
			return null;
		}

		return ocspRevocationInfosByCertificate.get(aCertificate);
	}

	public CRLRevocationInfo getCRLRevocationInfo(X509Certificate aCertificate) {
		if (aCertificate == null) {
			return null;
		}

		return crlRevocationInfosByCertificate.get(aCertificate);
	}

	public CRLRevocationInfo getCRLRevocationInfo(String anUrl) {
		if (anUrl == null) {
			return null;
		}

		return crlRevocationInfosByUrl.get(anUrl);
	}

	public void store(X509Certificate aCertificate, OCSPRevocationInfo aRevocationInfo) {
		if (aCertificate == null || aRevocationInfo == null) {
			throw new IllegalArgumentException("Invalid parameters");
		}

		ocspRevocationInfosByCertificate.put(aCertificate, aRevocationInfo);
	}

	public void store(X509Certificate aCertificate, CRLRevocationInfo aRevocationInfo) {
		if (aCertificate == null || aRevocationInfo == null) {
			throw new IllegalArgumentException("Invalid parameters");
		}

		crlRevocationInfosByCertificate.put(aCertificate, aRevocationInfo);
		// The CRL is indexed by URL only when its distribution point is not blank; otherwise it is
		// found only through the certificate.
		if(StringUtils.isNotBlank(aRevocationInfo.getDistributionPoint())) {
			crlRevocationInfosByUrl.put(aRevocationInfo.getDistributionPoint(), aRevocationInfo);
		}
	}

	/**
	 * The given URL is used as the key instead of the CRL's own distribution point, replacing any
	 * entry already stored under that URL.
	 */
	public void store(X509Certificate aCertificate, String anUrl, CRLRevocationInfo aRevocationInfo) {
		if (aCertificate == null || StringUtils.isBlank(anUrl) || aRevocationInfo == null) {
			throw new IllegalArgumentException("Invalid parameters");
		}

		crlRevocationInfosByCertificate.put(aCertificate, aRevocationInfo);
		crlRevocationInfosByUrl.put(anUrl, aRevocationInfo);
	}

	/**
	 * Unlike the revocation getters there is no null check; HashMap accepts a null URL as an
	 * ordinary key.
	 */
	public X509Certificate getTimeStampCertificate(String aTSUrl) {
		return tsaCertificatesByUrl.get(aTSUrl);
	}

	public void storeTimeStampCertificate(String aTSUrl, X509Certificate aTSCertificate) {
		tsaCertificatesByUrl.put(aTSUrl, aTSCertificate);
	}
}
