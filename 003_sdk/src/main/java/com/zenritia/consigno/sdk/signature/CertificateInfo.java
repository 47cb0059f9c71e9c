package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.signature.CertificateStatus;

/**
 * Contains certificate information used in signature results
 */
public class CertificateInfo {

	/**
	 * @see X509CertificateHolder#getSubjectName()
	 */
	private final String subjectName;
	/**
	 * @see X509CertificateHolder#getCommonName()
	 */
	private final String commonName;
	/**
	 * @see X509CertificateHolder#getSubjectAltName()
	 */
	private final String subjectAltName;
	/**
	 * The certification status of the issuer's certificate.
	 */
	private SignerStatus issuer;

	/**
	 * Create a new CertificateInfo object.
	 * 
	 * @param aSubjectName
	 * @param aCommonName
	 * @param aSubjectAltName
	 * @param anIssuerSignerStatus
	 */
	public CertificateInfo(String aSubjectName, String aCommonName,
			String aSubjectAltName, SignerStatus anIssuerSignerStatus) {
		// Values are stored without checks, so any of them, including the issuer status, may be
		// null.
		this.subjectName = aSubjectName;
		this.commonName = aCommonName;
		this.subjectAltName = aSubjectAltName;
		this.issuer = anIssuerSignerStatus;
	}

	/**
	 * Create a new CertificateInfo object from an API CertificateInfo object.
	 * The status of the issuer must be provided separately.
	 * 
	 * @param aCertificateInfo
	 * @param anIssuerCertificateStatus
	 *            the issuer certificate status, may be null.
	 */
	public CertificateInfo(
			com.zenritia.consigno.api.CertificateInfo aCertificateInfo,
			CertificateStatus anIssuerCertificateStatus) {
		// The API object must not be null: its getters are called directly.
		this.subjectName = aCertificateInfo.getSubjectName();
		this.commonName = aCertificateInfo.getCommonName();
		this.subjectAltName = aCertificateInfo.getSubjectAltName();
		// A null status leaves issuer null, so getIssuer returns null for this constructor.
		if (anIssuerCertificateStatus != null) {
			this.issuer = new SignerStatus(anIssuerCertificateStatus);
		}
	}

	/**
	 * @see X509CertificateHolder#getSubjectName()
	 */
	public String getSubjectName() {
		return subjectName;
	}

	/**
	 * @see X509CertificateHolder#getCommonName()
	 */
	public String getCommonName() {
		return commonName;
	}

	/**
	 * @see X509CertificateHolder#getSubjectAltName()
	 */
	public String getSubjectAltName() {
		return subjectAltName;
	}

	/**
	 * @return the certification status of the issuer's certificate.
	 */
	public SignerStatus getIssuer() {
		return issuer;
	}

}
