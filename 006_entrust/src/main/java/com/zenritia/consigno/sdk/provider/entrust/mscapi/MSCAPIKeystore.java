package com.zenritia.consigno.sdk.provider.entrust.mscapi;

import com.entrust.toolkit.capi.CertContext;
import com.entrust.toolkit.credentials.CapiCredentialReader;
import com.zenritia.consigno.sdk.provider.entrust.epf.impl.EPFKeystore;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

/**
 * The same read-only key store over an Entrust login, logged in with a certificate of the
 * Windows certificate store instead of a profile. The store guards the key, so loading takes no
 * stream and no password.
 */
public class MSCAPIKeystore extends EPFKeystore {

	private final CertContext certContext;

	public MSCAPIKeystore(CertContext aCertContext) {
		certContext = aCertContext;
	}

	@Override
	public void engineLoad(InputStream aStream, char[] aPassword) throws IOException, CertificateException {
		// Stream and password are ignored, so load(null, null) logs in; the null password leaves
		// unlocking to the certificate store.
		login(new CapiCredentialReader(new CertContext[]{certContext}), null);
	}
}
