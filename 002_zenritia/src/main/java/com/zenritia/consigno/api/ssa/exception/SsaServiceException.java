/*
 * Root unchecked exception for the SSA package, with constructors mirroring RuntimeException's, so
 * callers need not declare it; every other exception type shown here extends it directly or
 * through a parent.
 */
package com.zenritia.consigno.api.ssa.exception;

public class SsaServiceException extends RuntimeException {
	
	public SsaServiceException() {
		super();
	}
	
	public SsaServiceException(String message) {
		super(message);
	}
	
	public SsaServiceException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public SsaServiceException(Throwable cause) {
		super(cause);
	}
	
	protected SsaServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
