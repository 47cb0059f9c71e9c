/*
 * Unchecked exception in the authorization branch, below SsaServiceGetAuthorizationException, so a
 * catch for that parent or for SsaServiceInvalidRequestException also receives it. Each
 * constructor only forwards its arguments; the source error code, message and payload are kept by
 * SsaServiceInvalidRequestException.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceOtpChallengeAlreadyUsedException extends SsaServiceGetAuthorizationException {

	public SsaServiceOtpChallengeAlreadyUsedException() {
		super();
	}

	/**
	 * No message is passed up, so getMessage is null while toString still lists whichever source
	 * values are set.
	 */
	public SsaServiceOtpChallengeAlreadyUsedException(Integer errorCode, String errorMessage, String errorPayload) {
		super(errorCode, errorMessage, errorPayload);
	}

	public SsaServiceOtpChallengeAlreadyUsedException(String message) {
		super(message);
	}

	public SsaServiceOtpChallengeAlreadyUsedException(String message, Integer errorCode, String errorMessage,
			String errorPayload) {
		super(message, errorCode, errorMessage, errorPayload);
	}

	public SsaServiceOtpChallengeAlreadyUsedException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceOtpChallengeAlreadyUsedException(String message, Integer errorCode, String errorMessage,
			String errorPayload, Throwable cause) {
		super(message, errorCode, errorMessage, errorPayload, cause);
	}

	public SsaServiceOtpChallengeAlreadyUsedException(Throwable cause) {
		super(cause);
	}

	protected SsaServiceOtpChallengeAlreadyUsedException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
