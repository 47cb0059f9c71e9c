// Stand-in for com.entrust.toolkit.credentials.CredentialReader of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableEntryException;
import java.util.Enumeration;

/**
 * Where a user's credentials (private key and certificate chain) come from when logging in.
 */
public abstract class CredentialReader {

	/**
	 * Stand-in plumbing, called by {@code User.login}: reads the key and its chain (leaf first), or
	 * obtains them from the CA through the transport.
	 */
	public abstract KeyStore.PrivateKeyEntry read(ManagerTransport transport, SecureStringBuffer password) throws UserFatalException;

	/**
	 * Stand-in plumbing: true when {@link #read} makes new credentials, which the user's writer
	 * then stores.
	 */
	public boolean isNew() {
		return false;
	}

	/**
	 * @return the first private-key entry of the key store, opened with the password
	 */
	static KeyStore.PrivateKeyEntry keyEntry(KeyStore store, char[] password, String where) throws UserFatalException {
		try {
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias)) {
					return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password));
				}
			}
		} catch (UnrecoverableEntryException e) {
			throw new UserBadPasswordException("The password does not open the key of " + where);
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new UserFatalException(where + " cannot be read: " + e);
		}
		throw new UserFatalException(where + " holds no private key");
	}
}
