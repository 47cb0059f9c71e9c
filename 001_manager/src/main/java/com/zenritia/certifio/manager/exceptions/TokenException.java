package com.zenritia.certifio.manager.exceptions;

/**
 * Indicates that a problem occurs while trying to activate the token.
 * 
 */
public class TokenException extends Exception {

	/**
	 * For serializing
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * No slot was found to read the token.
	 */
	public static final String TOKEN_NO_SLOT_FOUND = "TOKEN_NO_SLOT_FOUND";

	/**
	 * No slot was found to read the token. Associated error code.
	 */
	public static final String TOKEN_NO_SLOT_CODE = "TOKEN_NO_SLOT_CODE";

	/**
	 * A general failure occurred.
	 */
	public static final String TOKEN_GENERAL_FAILURE = "TOKEN_GENERAL_FAILURE";
	
	/**
	 * A error occurred on the server side. Associated error code.
	 */
	public static final String TOKEN_SERVER_ERROR_CODE = "TOKEN_SERVER_ERROR_CODE";

	/**
	 * A session error occurred on the server.
	 */
	public static final String TOKEN_SERVER_SESSION_ERROR = "TOKEN_SERVER_SESSION_ERROR";

	/**
	 * Policy mismatch between the user and the token.
	 */
	public static final String TOKEN_MEMBERSHIP_MISMATCH = "TOKEN_MEMBERSHIP_MISMATCH";
	
	/**
	 * Unknown token activation error.
	 */
	public static final String TOKEN_ACTIVATION_ERROR = "TOKEN_ACTIVATION_ERROR";

	/**
	 * The reason for this exception
	 */
	private String reason;

	/**
	 * Holds one of the TOKEN_* constants; the message itself is never set, so callers must read
	 * this instead of getMessage().
	 */
	public String getReason() {
		return reason;
	}

	public void setReason(String aReason) {
		reason = aReason;
	}

	/**
	 * Default Constructor with reason
	 * 
	 * @param aReason
	 *            The reason for this exception
	 */
	public TokenException(String aReason) {
		reason = aReason;
	}

	/**
	 * Contructor with reason and parent exception
	 * 
	 * @param aReason
	 *            The reason for this exception
	 * @param e
	 *            The parent exception
	 */
	public TokenException(String aReason, Exception e) {
		// Wraps the underlying failure as the cause; the reason still decides how the error is
		// reported.
		super(e);
		reason = aReason;
	}
}
