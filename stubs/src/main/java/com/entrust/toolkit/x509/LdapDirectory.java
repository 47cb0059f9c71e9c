// Stand-in for com.entrust.toolkit.x509.LdapDirectory of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.x509;

/**
 * A directory of the PKI (certificates and revocation lists of its users and CAs).
 */
public abstract class LdapDirectory {

	/**
	 * @return true when the directory's address can be reached now
	 */
	public abstract boolean isAvailable();
}
