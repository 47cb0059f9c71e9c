// Stand-in for com.entrust.toolkit.exceptions.UserBadPasswordException of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.exceptions;

/**
 * Login failed because the password does not open the credentials.
 */
public class UserBadPasswordException extends UserFatalException {

	private static final long serialVersionUID = 1L;

	public UserBadPasswordException(String message) {
		super(message);
	}
}
