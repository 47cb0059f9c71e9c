package com.zenritia.consigno.api;

import java.io.InputStream;
import java.security.cert.TrustAnchor;
import java.util.Set;

/**
 * Inputs for validating a signature: the signature stream, the trust anchors and the trust and
 * validity policies. Both policies start at DEFAULT.
 */
public class ValidationContext extends BaseContext {

	public enum CertificateTrustPolicy {
		DEFAULT, TRUST_ALL_CERTIFICATE_AUTHORITIES
	}

	public enum CertificateValidityPolicy {
		DEFAULT, NO_VALIDITY_CHECK
	}

	private InputStream signatureInput;
	private Set<TrustAnchor> trustAnchors;
	private CertificateTrustPolicy certificateTrustPolicy = CertificateTrustPolicy.DEFAULT;
	private CertificateValidityPolicy certificateValidityPolicy = CertificateValidityPolicy.DEFAULT;

	public InputStream getSignatureInput() {
		return signatureInput;
	}

	public void setSignatureInput(InputStream aSignatureInput) {
		signatureInput = aSignatureInput;
	}

	public Set<TrustAnchor> getTrustAnchors() {
		return trustAnchors;
	}

	/**
	 * The set is stored as given, not copied, so later changes made by the caller are visible
	 * here.
	 */
	public void setTrustAnchors(Set<TrustAnchor> trustAnchors) {
		this.trustAnchors = trustAnchors;
	}

	/**
	 * No secret material is held, so there is nothing to clear.
	 */
	@Override
	public void wipe() {
		// Nothing to do
	}

	/**
	 * Define the certificate trust policy. The default is provided by
	 * {@link CertificateTrustPolicy#DEFAULT} value.
	 * 
	 * @param aCertificateTrustPolicy
	 *            The certificate trust policy
	 */
	public void setCertificateTrustPolicy(CertificateTrustPolicy aCertificateTrustPolicy) {
		certificateTrustPolicy = aCertificateTrustPolicy;
	}

	/**
	 * Obtain the certificate trust policy. The default is provided by
	 * {@link CertificateTrustPolicy#DEFAULT} value.
	 * 
	 * @return The certificate trust policy.
	 */
	public CertificateTrustPolicy getCertificateTrustPolicy() {
		return certificateTrustPolicy;
	}

	/**
	 * Define the certificate validity policy. The default is provided by
	 * {@link CertificateValidityPolicy#DEFAULT} value.
	 * 
	 * @param aCertificateValidityPolicy
	 *            The certificate validity policy
	 */
	public void setCertificateValidityPolicy(CertificateValidityPolicy aCertificateValidityPolicy) {
		certificateValidityPolicy = aCertificateValidityPolicy;
	}

	/**
	 * Obtain the certificate validity policy. The default is provided by
	 * {@link CertificateValidityPolicy#DEFAULT} value.
	 * 
	 * @return The certificate validity policy.
	 */
	public CertificateValidityPolicy getCertificateValidityPolicy() {
		return certificateValidityPolicy;
	}

}
