// Stand-in for com.entrust.toolkit.credentials.CapiCredentialReader of the Entrust Java Toolkit
// (not served): reads a key from the CAPI store stand-in (see capi.CertStore).
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.capi.CertContext;
import com.entrust.toolkit.capi.CertStore;
import com.entrust.toolkit.exceptions.CapiException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.security.KeyStore;

/**
 * Reads the private key and chain of a certificate of the Windows certificate store. The store
 * itself guards the key, so the login password is not used.
 */
public class CapiCredentialReader extends CredentialReader {

	private final CertContext[] contexts;

	public CapiCredentialReader(CertContext[] contexts) {
		this.contexts = contexts;
	}

	@Override
	public KeyStore.PrivateKeyEntry read(ManagerTransport transport, SecureStringBuffer password) throws UserFatalException {
		if (contexts == null || contexts.length == 0) {
			throw new UserFatalException("No certificate of the store is given");
		}
		try {
			return CertStore.getKeyEntry(contexts[0]);
		} catch (CapiException e) {
			throw new UserFatalException(e.getMessage());
		}
	}
}
