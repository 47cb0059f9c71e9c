package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

/**
 * An implementation of {@link IssuerACL} that uses a trust store to load the
 * certificates needed. The trust store is an encrypted ACL.
 */
public class TrustStoreIssuerACL extends IssuerACL {

	/**
	 * The decoder to use. In this case {@link EncryptedACLDecoder}
	 */
	private final IACLDecoder decoder = new EncryptedACLDecoder();

	public TrustStoreIssuerACL() throws APIInitializationException {
	}

	public TrustStoreIssuerACL(InputStream aTruststore) throws Exception {
		this.load(aTruststore);
	}

	@Override
	protected void load(InputStream anInputStream) throws Exception {
		// The raw bytes are stored first because the decoder reads them back from this ACL object.
		setRawACL(anInputStream);

		InputStream decoded = null;
		try {
			decoded = getDecoder().decode(this);

			KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
			String password = "acl_issuers";
			// The decrypted trust store uses the default key store type of the running JVM and
			// this fixed password.
			truststore.load(decoded, password.toCharArray());

			Enumeration<String> aliases = truststore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Every entry in the store is cast to X509Certificate and trusted. An alias
				// holding a key rather than a certificate gives null here.
				addTrustedCA((X509Certificate) truststore.getCertificate(alias));
			}
		} finally {
			// The decoded stream is always closed, even when loading the trust store fails.
			IOUtils.closeQuietly(decoded);
		}
	}

	private IACLDecoder getDecoder() {
		return decoder;
	}

	@Override
	protected boolean allowAnyIssuer() {
		// certificate issuers for this ACL are mandatory, we do not allow ANY
		// issuer by default.
		return false;
	}

}
