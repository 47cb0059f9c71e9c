package com.zenritia.consigno.api;

/**
 * Holds a password that can be cleared with wipe(); afterwards getPassword returns null.
 */
public class PasswordHolder {

	/** the password */
	private String password;
	
	/**
	 * Constructs a PasswordHolder with the given password
	 * @param aPassword the password (can be null)
	 */
	public PasswordHolder(String aPassword) {
		password = aPassword;
	}
	
	/**
	 * Wipe the password. To be invoked when the password is not needed anymore
	 */
	public void wipe() {
		// Drops only this reference; the String itself is immutable and its characters are not
		// overwritten.
		password = null;
	}
	
	/**
	 * Returns the password
	 * @return the password, or null if it has been wiped
	 */
	public String getPassword() {
		return password;
	}
}
