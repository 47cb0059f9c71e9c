// Stand-in for com.entrust.toolkit.credentials.UserStatus of the Entrust Java Toolkit (not served).
package com.entrust.toolkit.credentials;

import java.util.Date;

/**
 * The state of a user's session.
 */
public class UserStatus {

	private final boolean loggedIn;
	private final String subject;
	private final Date notAfter;
	private final boolean created;

	/** Stand-in plumbing, made by {@code User.getStatus}. */
	public UserStatus(boolean loggedIn, String subject, Date notAfter, boolean created) {
		this.loggedIn = loggedIn;
		this.subject = subject;
		this.notAfter = notAfter;
		this.created = created;
	}

	@Override
	public String toString() {
		if (!loggedIn) {
			return "not logged in";
		}
		return "logged in as " + subject + ", certificate valid until " + notAfter
				+ (created ? ", credentials obtained from the CA" : "");
	}
}
