// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11) driving a SafeNet eToken, a device this
// machine lacks: a single token kept in memory.
package iaik.pkcs.pkcs11;

/**
 * A session with the token.
 */
public class Session {

	private final Token token;
	private boolean open = true;
	/** Null when nobody is logged in, else true for the user, false for the security officer. */
	private Boolean loggedIn;

	Session(Token token) {
		this.token = token;
	}

	/**
	 * @param userType false for the security officer, true for the user
	 * @param pin the PIN
	 * @throws TokenException if the session is closed, already logged in or the PIN is wrong
	 */
	public void login(boolean userType, char[] pin) throws TokenException {
		checkOpen();
		// Login state here belongs to one session; in PKCS#11 it is shared by all of the
		// application's sessions with the token.
		if (loggedIn != null) {
			throw new TokenException("CKR_USER_ALREADY_LOGGED_IN");
		}
		if (!token.checkPin(userType, pin)) {
			throw new TokenException("CKR_PIN_INCORRECT");
		}
		loggedIn = userType;
	}

	/**
	 * Sets the user PIN; the security officer must be logged in.
	 *
	 * @param pin the new user PIN
	 * @throws TokenException if the security officer is not logged in
	 */
	public void initPIN(char[] pin) throws TokenException {
		checkOpen();
		if (!Boolean.FALSE.equals(loggedIn)) {
			throw new TokenException("CKR_USER_NOT_LOGGED_IN");
		}
		token.setPin(true, pin);
	}

	/**
	 * Changes the PIN of whoever is logged in (the user when nobody is).
	 *
	 * @param oldPin the current PIN
	 * @param newPin the new PIN
	 * @throws TokenException if the current PIN is wrong
	 */
	public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
		checkOpen();
		boolean user = !Boolean.FALSE.equals(loggedIn);
		if (!token.checkPin(user, oldPin)) {
			throw new TokenException("CKR_PIN_INCORRECT");
		}
		token.setPin(user, newPin);
	}

	/**
	 * @throws TokenException if nobody is logged in
	 */
	public void logout() throws TokenException {
		checkOpen();
		if (loggedIn == null) {
			throw new TokenException("CKR_USER_NOT_LOGGED_IN");
		}
		loggedIn = null;
	}

	/**
	 * @throws TokenException never
	 */
	public void closeSession() throws TokenException {
		open = false;
		loggedIn = null;
		token.removeSession(this);
	}

	/**
	 * Stores an object on the token.
	 *
	 * @param template the object
	 * @return the object stored
	 * @throws TokenException if nobody is logged in
	 */
	public Object createObject(Object template) throws TokenException {
		checkOpen();
		if (loggedIn == null) {
			throw new TokenException("CKR_USER_NOT_LOGGED_IN");
		}
		token.addObject(template);
		return template;
	}

	private void checkOpen() throws TokenException {
		if (!open) {
			throw new TokenException("CKR_SESSION_HANDLE_INVALID");
		}
	}
}
