// Stand-in for com.entrust.toolkit.exceptions.CapiException of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.exceptions;

/**
 * A failure of the Windows certificate store (CAPI) stand-in.
 */
public class CapiException extends Exception {

	private static final long serialVersionUID = 1L;

	public CapiException(String message, Throwable cause) {
		super(message, cause);
	}
}
