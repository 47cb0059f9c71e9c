/*
 * Unchecked SsaServiceException subtype that carries only a message and cause, without the source
 * error code, message and payload of the request exceptions; each constructor forwards to the
 * parent constructor of the same shape.
 */
package com.zenritia.consigno.api.ssa.exception;

/**
 * Exception thrown when the authentication used for this session is expired.
 *
 */
public class SsaServiceExpiredUserAuthenticationException extends SsaServiceException {

	public SsaServiceExpiredUserAuthenticationException() {
		super();
	}

	public SsaServiceExpiredUserAuthenticationException(String message) {
		super(message);
	}

	public SsaServiceExpiredUserAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceExpiredUserAuthenticationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Protected so that only subclasses can disable suppression or stack trace capture.
	 */
	protected SsaServiceExpiredUserAuthenticationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
