package com.zenritia.consigno.api;

/**
 * Common base of the signature results: holds the exception, if any, that the signature or
 * validation operation met. A recorded exception makes the result a FAILURE.
 * @see com.zenritia.consigno.api.SignatureResult
 * @see com.zenritia.consigno.api.SingleSignatureResult
 */
public class BaseResult {

	/** The exception met during the operation, null when there was none */
	private Exception exception;

	public Exception getException() {
		return exception;
	}

	/**
	 * Null clears a recorded exception.
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}
}
