// Stand-in for com.entrust.toolkit.exceptions.LifespanException of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.exceptions;

/**
 * A certificate of the validated chain is outside its validity period.
 */
public class LifespanException extends Exception {

	private static final long serialVersionUID = 1L;

	public LifespanException(String message) {
		super(message);
	}
}
