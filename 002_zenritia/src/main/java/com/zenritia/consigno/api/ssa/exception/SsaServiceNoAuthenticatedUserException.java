/*
 * Unchecked SsaServiceException subtype offering the standard message and cause constructors plus
 * the protected suppression form, all forwarding to the parent; it holds no source error details.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceNoAuthenticatedUserException extends SsaServiceException {

	public SsaServiceNoAuthenticatedUserException() {
		super();
	}

	public SsaServiceNoAuthenticatedUserException(String message) {
		super(message);
	}

	public SsaServiceNoAuthenticatedUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceNoAuthenticatedUserException(Throwable cause) {
		super(cause);
	}

	protected SsaServiceNoAuthenticatedUserException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
