/*
 * Immutable holder for one URL string, given once when constructed.
 */
package com.zenritia.certifio.manager.config;

public class EnvProperties {
	private final String certifioUrl;

	public EnvProperties(final String aCertifioUrl) {
		this.certifioUrl = aCertifioUrl;
	}

	public String getCertifioUrl() {
		return certifioUrl;
	}
}
