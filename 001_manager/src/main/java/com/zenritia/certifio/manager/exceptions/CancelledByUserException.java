package com.zenritia.certifio.manager.exceptions;

/**
 * Indicates that the task was cancelled by the user.
 * 
 */
public class CancelledByUserException extends Exception {
	
	/**
	 * For serializing
	 */
	private static final long serialVersionUID = 1L;
}
