/*
 * Unchecked exception under SsaServiceGetAuthorizationException, caught by handlers of that type
 * or of SsaServiceInvalidRequestException. Its constructors add no state and forward every
 * argument unchanged; the optional source error code, message and payload are stored and printed
 * by SsaServiceInvalidRequestException.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceNumberOfSignaturesTooHighException extends SsaServiceGetAuthorizationException {

	public SsaServiceNumberOfSignaturesTooHighException() {
		super();
	}

	/**
	 * Without a message argument the inherited getMessage returns null, while the source values
	 * still appear in toString.
	 */
	public SsaServiceNumberOfSignaturesTooHighException(Integer errorCode, String errorMessage, String errorPayload) {
		super(errorCode, errorMessage, errorPayload);
	}

	public SsaServiceNumberOfSignaturesTooHighException(String message) {
		super(message);
	}

	public SsaServiceNumberOfSignaturesTooHighException(String message, Integer errorCode, String errorMessage,
			String errorPayload) {
		super(message, errorCode, errorMessage, errorPayload);
	}

	public SsaServiceNumberOfSignaturesTooHighException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceNumberOfSignaturesTooHighException(String message, Integer errorCode, String errorMessage,
			String errorPayload, Throwable cause) {
		super(message, errorCode, errorMessage, errorPayload, cause);
	}

	public SsaServiceNumberOfSignaturesTooHighException(Throwable cause) {
		super(cause);
	}

	protected SsaServiceNumberOfSignaturesTooHighException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
