// Stand-in for com.entrust.toolkit.credentials.ExtractedUALData of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.credentials;

import com.entrust.toolkit.util.SecureStringBuffer;

/**
 * What a UAL opened by {@link UALUtil#extractPassword} holds.
 */
public class ExtractedUALData {

	private final SecureStringBuffer password;

	ExtractedUALData(SecureStringBuffer password) {
		this.password = password;
	}

	public SecureStringBuffer getPassword() {
		return password;
	}
}
