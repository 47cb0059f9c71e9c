// Stand-in for com.entrust.toolkit.credentials.CapiCredentialWriter of the Entrust Java Toolkit
// (not served): stores new credentials in the CAPI store stand-in (see capi.CertStore).
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.capi.CertStore;
import com.entrust.toolkit.exceptions.CapiException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.security.KeyStore;

/**
 * Stores a key and its chain in the Windows certificate store. The store guards the key with its
 * own password, so the login password is not used; the key-protection options have no effect on
 * the file-backed stand-in.
 */
public class CapiCredentialWriter extends CredentialWriter {

	public CapiCredentialWriter() {
		this(false);
	}

	/**
	 * @param flag kept for the callers; the stand-in does not use it
	 */
	public CapiCredentialWriter(boolean flag) {
	}

	/**
	 * @param forceSecureKeyImport kept for the callers; a file-backed store has no secure key import
	 */
	public void setForceSecureKeyImport(boolean forceSecureKeyImport) {
	}

	@Override
	public void write(KeyStore.PrivateKeyEntry credentials, SecureStringBuffer password) throws UserFatalException {
		try {
			CertStore.addKeyEntry(credentials);
		} catch (CapiException e) {
			throw new UserFatalException(e.getMessage());
		}
	}
}
