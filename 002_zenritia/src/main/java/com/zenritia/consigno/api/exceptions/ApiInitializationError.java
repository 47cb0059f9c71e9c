/*
 * Lists the failures that can stop the API from starting, each with a code and message that
 * APIInitializationException carries. The message becomes the exception text, or a MessageFormat
 * pattern when arguments are passed.
 */
package com.zenritia.consigno.api.exceptions;

/**
 * Exceptions thrown during the bootstraping of the API.
 *
 */
public enum ApiInitializationError {
	INTERNAL_ERROR(1001, "An internal error occured"),
	API_INTEGRITY_CHECK_FAILED(1002, "The API is corrupt or has been tampered"),
	API_NOT_INITIALIZED(1003, "The API has not been initialized."),
	LICENSE_KEY_NOT_PROVIDED(1004, "License key not provided"),
	/**
	 * Codes 1005 to 1009 form the ACL group.
	 */
	ACL_NOT_FOUND(1005, "ACL not found"),
	ACL_EXPIRED(1006, "The ACL has expired"),
	ACL_COMPROMISED_INTEGRITY(1007, "ACL integrity check failed: the file is corrupted or unreadable"),
	ACL_SERVICE_ERROR(1008, "The ACL service has encountered a problem"),
	ACL_STORAGE_ERROR(1009, "The ACL local storage has failed");
	
	private int code;
	private String message;
	
	ApiInitializationError(int aCode, String aMessage) {
		this.code = aCode;
		this.message = aMessage;
	}

	public int getCode() {
		return this.code;
	}

	public String getMessage() {
		return message;
	}
	
	
}
