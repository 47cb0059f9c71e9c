/*
 * Unchecked SSA exception that can hold an error code, message and payload reported by the source
 * besides the usual message and cause, and appends each one that is set in toString. It is a
 * sibling of SsaServiceInvalidRequestException rather than its parent, so catching one does not
 * catch the other.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceInternalErrorException extends SsaServiceException {

	/**
	 * All three stay null when a constructor without them is used, and no setters exist to fill
	 * them later.
	 */
	private Integer errorCode;
	private String errorMessage;
	private String errorPayload;
	
	public SsaServiceInternalErrorException() {
		super();
	}

	/**
	 * No message reaches the parent, so getMessage returns null and toString shows only the class
	 * name before the source details.
	 */
	public SsaServiceInternalErrorException(Integer errorCode, String errorMessage, String errorPayload) {
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorPayload = errorPayload;
	}

	public SsaServiceInternalErrorException(String message) {
		super(message);
	}

	public SsaServiceInternalErrorException(String message, Integer errorCode, String errorMessage, String errorPayload) {
		super(message);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorPayload = errorPayload;
	}

	public SsaServiceInternalErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public SsaServiceInternalErrorException(String message, Integer errorCode, String errorMessage, String errorPayload, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorPayload = errorPayload;
	}

	public SsaServiceInternalErrorException(Throwable cause) {
		super(cause);
	}

	protected SsaServiceInternalErrorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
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
		// Throwable.toString yields the class name, plus ": " and the message when one exists.
		String message = super.toString();
		if(message == null)
			message = "";
		// Example: errorMessage "bad", errorCode 400 and no payload give "<class>: msg - Source
		// error message: bad - Source error code: 400"; parts always come in message, code,
		// payload order.
		message = message.concat(errorMessage != null ? " - Source error message: " + errorMessage : "");
		message = message.concat(errorCode != null ? " - Source error code: " + errorCode : "");
		message = message.concat(errorPayload != null ? " - Source error payload: " + errorPayload : "");
		return message;
	}
	
}
