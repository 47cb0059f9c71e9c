// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11) driving a SafeNet eToken, a device this
// machine lacks: a single token kept in memory.
package iaik.pkcs.pkcs11;

/**
 * The slot of the in-memory token.
 */
public class Slot {

	private final SlotInfo slotInfo = new SlotInfo();
	private final Token token = new Token();

	Slot() {
	}

	/**
	 * @return the description of the slot
	 * @throws TokenException never
	 */
	public SlotInfo getSlotInfo() throws TokenException {
		return slotInfo;
	}

	/**
	 * @return the token in the slot
	 * @throws TokenException never
	 */
	public Token getToken() throws TokenException {
		return token;
	}
}
