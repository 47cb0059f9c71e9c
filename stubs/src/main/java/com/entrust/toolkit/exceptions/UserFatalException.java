// Stand-in for com.entrust.toolkit.exceptions.UserFatalException of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.exceptions;

/**
 * Login failed: the profile cannot be read or the credentials cannot be obtained. Callers look for
 * it as the root cause, so it carries a cause only when that cause is the real reason to report
 * (for example the CA's refusal).
 */
public class UserFatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserFatalException(String message) {
		super(message);
	}

	public UserFatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
