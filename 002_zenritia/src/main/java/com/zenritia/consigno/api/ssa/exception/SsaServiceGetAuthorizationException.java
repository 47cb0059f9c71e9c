/*
 * Middle layer between SsaServiceInvalidRequestException and the credential-not-found,
 * too-many-signatures and OTP challenge exceptions, so one catch clause covers all four. It adds
 * no fields; its constructors pass the optional source error code, message and payload up to the
 * parent, which stores them and prints them in toString.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceGetAuthorizationException extends SsaServiceInvalidRequestException {

	public SsaServiceGetAuthorizationException() {
		super();
	}

	/**
	 * Sends no message up the chain, so getMessage returns null while the three source values are
	 * kept.
	 */
	public SsaServiceGetAuthorizationException(Integer errorCode, String errorMessage, String errorPayload) {
		super(errorCode, errorMessage, errorPayload);
	}

	public SsaServiceGetAuthorizationException(String message) {
		super(message);
	}

	public SsaServiceGetAuthorizationException(String message, Integer errorCode, String errorMessage,
			String errorPayload) {
		super(message, errorCode, errorMessage, errorPayload);
	}

	public SsaServiceGetAuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceGetAuthorizationException(String message, Integer errorCode, String errorMessage,
			String errorPayload, Throwable cause) {
		super(message, errorCode, errorMessage, errorPayload, cause);
	}

	public SsaServiceGetAuthorizationException(Throwable cause) {
		super(cause);
	}

	protected SsaServiceGetAuthorizationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
