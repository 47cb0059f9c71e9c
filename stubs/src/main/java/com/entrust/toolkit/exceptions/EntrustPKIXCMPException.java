// Stand-in for com.entrust.toolkit.exceptions.EntrustPKIXCMPException of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.exceptions;

import java.math.BigInteger;

/**
 * The CA refused an enrolment request; the answer's error code is kept.
 */
public class EntrustPKIXCMPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorMessage errorMessage;

	public EntrustPKIXCMPException(BigInteger errorCode, String text) {
		super(errorCode + " " + text);
		errorMessage = new ErrorMessage(errorCode, text);
	}

	public ErrorMessage getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The error the CA answered.
	 */
	public static class ErrorMessage implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final BigInteger errorCode;
		private final String text;

		ErrorMessage(BigInteger errorCode, String text) {
			this.errorCode = errorCode;
			this.text = text;
		}

		public BigInteger getErrorCode() {
			return errorCode;
		}

		@Override
		public String toString() {
			return errorCode + " " + text;
		}
	}
}
