package com.zenritia.consigno.api.exceptions;

import java.text.MessageFormat;

/**
 * An exception thrown on any of the API operations.
 * Each exception thrown will have a matching {@link ApiError} value
 * containing the details of the error.
 *
 */
public class ApiException extends Exception {
	
	/**
	 * Serial UID
	 */
	
	private static final long serialVersionUID = 1L;

	
	private final ApiError error;
	
	
	public ApiException(final ApiError anError) {
		super(anError.getMessage());
		this.error = anError;
	}
	
	public ApiException(final ApiError anError, final String aMessage) {
		super(aMessage);
		this.error = anError;
	}

	public ApiException(final ApiError anError, final String ... anArgs) {
		super(MessageFormat.format(anError.getMessage(), (Object[])anArgs));
		this.error = anError;
	}
	
	public ApiException(final ApiError anError, final Throwable aCause) {
		super(anError.getMessage(), aCause);
		this.error = anError;
	}
	
	/**
	 * Uses the given text as the message and keeps the cause. The error's own text is not used.
	 */
	public ApiException(final ApiError anError, final Throwable aCause, final String aMessage) {
		super(aMessage, aCause);
		this.error = anError;
	}
	
	/**
	 * Takes Object arguments, so values such as numbers are formatted by MessageFormat rather than
	 * converted to strings first.
	 */
	public ApiException(final ApiError anError, final Throwable aCause, final Object ... anArgs) {
		super(MessageFormat.format(anError.getMessage(), anArgs), aCause);
		this.error = anError;
	}

	public ApiError getError() {
		return this.error;
	}

}
