// Stand-in for com.entrust.toolkit.credentials.FilenameProfileWriter of the Entrust Java Toolkit
// (not served). Writes the profile as a PKCS#12 file protected by the profile password.
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

/**
 * Writes a profile file (one private-key entry with its chain, leaf first; key password = the
 * profile password).
 */
public class FilenameProfileWriter extends CredentialWriter {

	private final String path;

	public FilenameProfileWriter(String path) {
		this.path = path;
	}

	@Override
	public void write(KeyStore.PrivateKeyEntry credentials, SecureStringBuffer password) throws UserFatalException {
		if (password == null) {
			throw new UserFatalException("A password is needed to write the profile " + path);
		}
		char[] pw = password.toCharArray();
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry("profile", credentials.getPrivateKey(), pw, credentials.getCertificateChain());
			try (OutputStream out = new FileOutputStream(path)) {
				store.store(out, pw);
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new UserFatalException("The profile " + path + " cannot be written: " + e, e);
		} finally {
			Arrays.fill(pw, '\0');
		}
	}
}
