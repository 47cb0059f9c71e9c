package com.zenritia.consigno.api.exceptions;

import java.text.MessageFormat;

/**
 * An exception thrown when an error occurs during the initialization of the API.
 * Each exception thrown will have a matching {@link ApiInitializationError} value
 * containing the details of the error.
 *
 */
public class APIInitializationException extends Exception {
	
	/**
	 * Serial UID
	 */
	
	private static final long serialVersionUID = 1L;

	
	private final ApiInitializationError error;
	
	
	/**
	 * Uses the error's own message text unchanged.
	 */
	public APIInitializationException(final ApiInitializationError anError) {
		super(anError.getMessage());
		this.error = anError;
	}
	
	/**
	 * The given text replaces the error's message. The error code still comes from anError.
	 */
	public APIInitializationException(final ApiInitializationError anError, final String aMessage) {
		super(aMessage);
		this.error = anError;
	}
	
	/**
	 * Each argument fills a MessageFormat placeholder in the error message. For example, "Field
	 * {0}" with "A" gives "Field A".
	 */
	public APIInitializationException(final ApiInitializationError anError, final String ... anArgs) {
		super(MessageFormat.format(anError.getMessage(), (Object[])anArgs));
		this.error = anError;
	}
	
	public APIInitializationException(final ApiInitializationError anError, final Throwable aCause) {
		super(anError.getMessage(), aCause);
		this.error = anError;
	}
	
	public APIInitializationException(final ApiInitializationError anError, final Throwable aCause, final String ... anArgs) {
		super(MessageFormat.format(anError.getMessage(), (Object[])anArgs), aCause);
		this.error = anError;
	}
	

	public ApiInitializationError getError() {
		return this.error;
	}

}
