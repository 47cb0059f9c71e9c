/*
 * Unchecked exception beneath SsaServiceGetAuthorizationException and
 * SsaServiceInvalidRequestException, so handlers for either parent also catch it. It adds no
 * state; every constructor forwards its arguments to the matching parent constructor, and the
 * optional source error code, message and payload end up stored in
 * SsaServiceInvalidRequestException.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceCredentialNotFoundException extends SsaServiceGetAuthorizationException {

	public SsaServiceCredentialNotFoundException() {
		super();
	}

	/**
	 * The three source values are kept by SsaServiceInvalidRequestException and appended by its
	 * toString when not null.
	 */
	public SsaServiceCredentialNotFoundException(Integer errorCode, String errorMessage, String errorPayload) {
		super(errorCode, errorMessage, errorPayload);
	}

	public SsaServiceCredentialNotFoundException(String message) {
		super(message);
	}

	public SsaServiceCredentialNotFoundException(String message, Integer errorCode, String errorMessage,
			String errorPayload) {
		super(message, errorCode, errorMessage, errorPayload);
	}

	public SsaServiceCredentialNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceCredentialNotFoundException(String message, Integer errorCode, String errorMessage,
			String errorPayload, Throwable cause) {
		super(message, errorCode, errorMessage, errorPayload, cause);
	}

	public SsaServiceCredentialNotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * Protected so that only subclasses can turn off suppression or stack trace capture.
	 */
	protected SsaServiceCredentialNotFoundException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
