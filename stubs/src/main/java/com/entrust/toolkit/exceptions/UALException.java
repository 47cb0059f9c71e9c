// Stand-in for com.entrust.toolkit.exceptions.UALException of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.exceptions;

/**
 * A UAL could not be written, or could not be opened by this user (foreign or altered file).
 */
public class UALException extends Exception {

	private static final long serialVersionUID = 1L;

	public UALException(String message, Throwable cause) {
		super(message, cause);
	}
}
