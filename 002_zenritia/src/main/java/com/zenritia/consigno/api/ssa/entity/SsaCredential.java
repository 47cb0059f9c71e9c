package com.zenritia.consigno.api.ssa.entity;

import java.util.List;

/**
 * A credential of the SSA service provider, as its {@link com.zenritia.consigno.api.ssa.ISsaService}
 * describes it: its key algorithms, whether it is enabled, and its certificates (the encoded
 * certificates of its chain, in any order).
 */
public class SsaCredential {

	/**
	 * Set once. The other fields stay null, or false for enabled, until their setters are called.
	 */
	private final String credentialId;
	private List<String> keyAlgorithms;
	private boolean enabled;
	private List<String> certificates;

	public SsaCredential(String credentialId) {
		this.credentialId = credentialId;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public List<String> getKeyAlgorithms() {
		return keyAlgorithms;
	}

	public void setKeyAlgorithms(List<String> keyAlgorithms) {
		this.keyAlgorithms = keyAlgorithms;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<String> getCertificates() {
		return certificates;
	}

	/**
	 * The list is stored and returned as given, not copied, so later changes to it show through
	 * this credential.
	 */
	public void setCertificates(List<String> certificates) {
		this.certificates = certificates;
	}
}
