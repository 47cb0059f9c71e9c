// Stand-in for com.entrust.toolkit.util.AuthorizationCode of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.util;

/**
 * The authorization code of an activation (enrolment or recovery) at the CA.
 */
public class AuthorizationCode extends SecureStringBuffer {

	public AuthorizationCode(StringBuffer value) {
		super(value);
	}
}
