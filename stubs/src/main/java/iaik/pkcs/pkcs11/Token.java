// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11) driving a SafeNet eToken, a device this
// machine lacks: a single token kept in memory.
package iaik.pkcs.pkcs11;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The token: its security-officer and user PINs and the objects stored on it.
 */
public class Token {

	private char[] soPin;
	private char[] userPin;
	private final List<Object> objects = new ArrayList<>();
	private final List<Session> sessions = new ArrayList<>();

	Token() {
	}

	/**
	 * @return the description of the token
	 * @throws TokenException never
	 */
	public synchronized TokenInfo getTokenInfo() throws TokenException {
		return new TokenInfo();
	}

	/**
	 * Closes every open session.
	 *
	 * @throws TokenException never
	 */
	public synchronized void closeAllSessions() throws TokenException {
		for (Session session : new ArrayList<>(sessions)) {
			session.closeSession();
		}
	}

	/**
	 * Initialises the token: every object and the user PIN are wiped, the SO PIN set.
	 *
	 * @param pin the new security-officer PIN
	 * @param tokenLabel the new label (the stand-in keeps none)
	 * @throws TokenException if a session is still open
	 */
	public synchronized void initToken(char[] pin, String tokenLabel) throws TokenException {
		if (!sessions.isEmpty()) {
			throw new TokenException("CKR_SESSION_EXISTS");
		}
		objects.clear();
		soPin = pin.clone();
		userPin = null;
	}

	/**
	 * @param serialSession ignored
	 * @param rwSession ignored
	 * @param application ignored
	 * @param notify ignored
	 * @return a new session
	 * @throws TokenException never
	 */
	public synchronized Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
			throws TokenException {
		// rwSession is ignored, so a read-only session can still create objects and log the SO in;
		// PKCS#11 refuses both.
		Session session = new Session(this);
		sessions.add(session);
		return session;
	}

	/**
	 * @return the objects stored on the token, oldest first
	 */
	public synchronized List<Object> getObjects() {
		return Collections.unmodifiableList(new ArrayList<>(objects));
	}

	synchronized boolean checkPin(boolean user, char[] pin) {
		char[] expected = user ? userPin : soPin;
		return expected != null && pin != null && Arrays.equals(expected, pin);
	}

	synchronized void setPin(boolean user, char[] pin) {
		if (user) {
			userPin = pin.clone();
		} else {
			soPin = pin.clone();
		}
	}

	synchronized void addObject(Object object) {
		objects.add(object);
	}

	synchronized void removeSession(Session session) {
		sessions.remove(session);
	}
}
