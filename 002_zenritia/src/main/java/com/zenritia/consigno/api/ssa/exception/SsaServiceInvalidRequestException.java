/*
 * Unchecked SSA exception that can keep an error code, message and payload reported by the source
 * alongside the usual message and cause. It is the parent of SsaServiceGetAuthorizationException,
 * so these fields and the extended toString serve the whole authorization subtree, including the
 * credential, signature count and OTP challenge exceptions.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceInvalidRequestException extends SsaServiceException {

	/**
	 * Left null by constructors that do not take them; there are no setters.
	 */
	private Integer errorCode;
	private String errorMessage;
	private String errorPayload;
	
	public SsaServiceInvalidRequestException() {
		super();
	}

	/**
	 * Gives the parent no message, so getMessage returns null and only the class name precedes the
	 * source details in toString.
	 */
	public SsaServiceInvalidRequestException(Integer errorCode, String errorMessage, String errorPayload) {
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorPayload = errorPayload;
	}

	public SsaServiceInvalidRequestException(String message) {
		super(message);
	}

	public SsaServiceInvalidRequestException(String message, Integer errorCode, String errorMessage, String errorPayload) {
		super(message);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorPayload = errorPayload;
	}

	public SsaServiceInvalidRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceInvalidRequestException(String message, Integer errorCode, String errorMessage, String errorPayload, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorPayload = errorPayload;
	}

	public SsaServiceInvalidRequestException(Throwable cause) {
		super(cause);
	}

	protected SsaServiceInvalidRequestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	public Integer getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getErrorPayload() {
		return errorPayload;
	}

	@Override
	public String toString() {
		// Starts from Throwable.toString, which is the class name plus ": " and the message when a
		// message exists.
		String message = super.toString();
		if(message == null)
			message = "";
		// Example: errorCode 401 and errorPayload "p" with no errorMessage give "<class>: msg -
		// Source error code: 401 - Source error payload: p"; unset parts add nothing.
		message = message.concat(errorMessage != null ? " - Source error message: " + errorMessage : "");
		message = message.concat(errorCode != null ? " - Source error code: " + errorCode : "");
		message = message.concat(errorPayload != null ? " - Source error payload: " + errorPayload : "");
		return message;
	}
	
}
