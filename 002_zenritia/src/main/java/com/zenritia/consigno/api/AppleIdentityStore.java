/*
 * Lists signing identities from the macOS Keychain through the Apple KeychainStore provider. Each
 * alias whose certificate is X.509, accepted by LicenseManager and usable for digital signature
 * becomes a Certificate built from a URI that ends with the alias. Entries that fail to build are
 * logged and skipped, and other entries are dropped without logging.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.signature.IIdentityStore;
import com.zenritia.consigno.api.utils.CertificateUtils;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppleIdentityStore implements IIdentityStore {

	private static final Logger logger = LoggerFactory.getLogger(AppleIdentityStore.class
			.getName());

	@Override
	public IdentityStoreFactory.IdentityStoreType getIdentityStoreType() {
		return IdentityStoreFactory.IdentityStoreType.APPLE;
	}

	@Override
	public List<Certificate> getCertificateIdentities() throws Exception {
		// Build results list
		List<Certificate> certificateIdentities = new ArrayList<Certificate>();

		// Open Key Chain
		KeyStore ks = KeyStore.getInstance("KeychainStore", "Apple");
		ks.load(null, null); // password not required for Keychain provider.
		// Copies the alias enumeration into a list, so identities appear in the keystore's
		// enumeration order.
		List<String> aliases = Collections.list(ks.aliases());
		for (String alias : aliases) {
			// Check that identity is compatible
			java.security.cert.Certificate cert = ks.getCertificate(alias);
			if (cert instanceof X509Certificate) {
				if (LicenseManager.INSTANCE.isAnAuthorizedCertificate((X509Certificate) cert)) {
					// Parse the x500 certificate into a X509 certificate
					iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate(
							cert.getEncoded());
					// Check if the certificate can be used for digital signature
					if (certificate != null && CertificateUtils.isDigitalSignatureCertificate(certificate)) {
						try {
							certificateIdentities.add(new Certificate(
									"mscapi://CURRENT_USER/" + alias));
						} catch (Exception e) {
							logger.warn("Unable to build Certificate from X509CertificateHolder", e);
						}
					}
				}
			}
		}
		// Empty when no alias qualifies.
		return certificateIdentities;
	}
}
