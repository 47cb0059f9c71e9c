// Stand-in for com.entrust.toolkit.credentials.FilenameProfileReader of the Entrust Java Toolkit
// (not served). A profile is stood in for by a PKCS#12 file protected by the profile password.
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * Reads a profile file.
 */
public class FilenameProfileReader extends CredentialReader {

	private final String path;

	public FilenameProfileReader(String path) {
		this.path = path;
	}

	/**
	 * @throws UserBadPasswordException when the password is missing or does not open the profile
	 * @throws UserFatalException when the file is missing or not a profile
	 */
	@Override
	public KeyStore.PrivateKeyEntry read(ManagerTransport transport, SecureStringBuffer password) throws UserFatalException {
		if (password == null) {
			throw new UserBadPasswordException("A password is needed to open the profile " + path);
		}
		char[] pw = password.toCharArray();
		try (InputStream in = new FileInputStream(path)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, pw);
			return keyEntry(store, pw, "The profile " + path);
		} catch (IOException e) {
			if (isBadPassword(e)) {
				throw new UserBadPasswordException("The password does not open the profile " + path);
			}
			throw new UserFatalException("The profile " + path + " cannot be read: " + e);
		} catch (GeneralSecurityException e) {
			throw new UserFatalException("The profile " + path + " cannot be read: " + e);
		} finally {
			Arrays.fill(pw, '\0');
		}
	}

	private static boolean isBadPassword(IOException e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof UnrecoverableKeyException || t instanceof BadPaddingException
					|| String.valueOf(t.getMessage()).toLowerCase().contains("password")) {
				return true;
			}
		}
		return false;
	}
}
