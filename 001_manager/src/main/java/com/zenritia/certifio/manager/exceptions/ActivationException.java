package com.zenritia.certifio.manager.exceptions;

/**
 * Indicates a problem occurred while activating a token (file).
 * 
 */
public class ActivationException extends Exception {
	
	/**
	 * For serializing
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Not enough write access on the destination file
	 */
	public static final String NO_WRITE_ACCESS = "NO_WRITE_ACCESS";

	/**
	 * The reason of this exception
	 */
	private String reason;

	/**
	 * The reason is a free string, usually one of the constants declared here; it is separate from
	 * the exception message, which stays null.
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
	 *            The reason of this exception
	 */
	public ActivationException(String aReason) {
		reason = aReason;
	}

	/**
	 * Constructor with reason and parent exception
	 * 
	 * @param aReason
	 *            The reason of this exception
	 * @param e
	 *            The parent exception
	 */
	public ActivationException(String aReason, Exception e) {
		// The cause is kept so the underlying I/O error stays in the stack trace while callers
		// switch on the reason.
		super(e);
		reason = aReason;
	}
}
