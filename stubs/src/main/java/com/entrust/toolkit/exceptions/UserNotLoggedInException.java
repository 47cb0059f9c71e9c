// Stand-in for com.entrust.toolkit.exceptions.UserNotLoggedInException of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.exceptions;

/**
 * The user has no open session.
 */
public class UserNotLoggedInException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserNotLoggedInException() {
		super("The user is not logged in");
	}
}
