// Stand-in for com.entrust.toolkit.credentials.CredentialWriter of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.security.KeyStore;

/**
 * Where a user's new credentials are stored.
 */
public abstract class CredentialWriter {

	/**
	 * Stand-in plumbing, called by {@code User.login}: stores the key and its chain (leaf first)
	 * under the password.
	 */
	public abstract void write(KeyStore.PrivateKeyEntry credentials, SecureStringBuffer password) throws UserFatalException;
}
