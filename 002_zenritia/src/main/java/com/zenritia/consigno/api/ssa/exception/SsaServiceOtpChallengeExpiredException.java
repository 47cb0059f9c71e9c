/*
 * Unchecked exception that sits beside the other OTP and credential exceptions below
 * SsaServiceGetAuthorizationException and is caught with them. It declares no fields; constructors
 * forward to the parent, and SsaServiceInvalidRequestException stores and prints the optional
 * source error code, message and payload.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceOtpChallengeExpiredException extends SsaServiceGetAuthorizationException {

	public SsaServiceOtpChallengeExpiredException() {
		super();
	}

	/**
	 * With no message argument, getMessage returns null and toString shows the class name followed
	 * only by the set source values.
	 */
	public SsaServiceOtpChallengeExpiredException(Integer errorCode, String errorMessage, String errorPayload) {
		super(errorCode, errorMessage, errorPayload);
	}

	public SsaServiceOtpChallengeExpiredException(String message) {
		super(message);
	}

	public SsaServiceOtpChallengeExpiredException(String message, Integer errorCode, String errorMessage,
			String errorPayload) {
		super(message, errorCode, errorMessage, errorPayload);
	}

	public SsaServiceOtpChallengeExpiredException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceOtpChallengeExpiredException(String message, Integer errorCode, String errorMessage,
			String errorPayload, Throwable cause) {
		super(message, errorCode, errorMessage, errorPayload, cause);
	}

	public SsaServiceOtpChallengeExpiredException(Throwable cause) {
		super(cause);
	}

	protected SsaServiceOtpChallengeExpiredException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
