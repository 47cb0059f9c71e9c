// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11) driving a SafeNet eToken, a device this
// machine lacks: a single token kept in memory.
package iaik.pkcs.pkcs11;

/**
 * A PKCS#11 module. Every instance sees the same single in-memory token, in one slot.
 */
public class Module {

	/**
	 * One static slot shared by every module, where the IAIK wrapper asks the PKCS#11 library for
	 * its slots.
	 */
	private static final Slot SLOT = new Slot();

	private Module() {
	}

	/**
	 * @param pkcs11Module path of the PKCS#11 library (not loaded)
	 * @param wrapper path of the native wrapper (not loaded)
	 * @return a module
	 */
	public static Module getInstance(String pkcs11Module, String wrapper) {
		return new Module();
	}

	/**
	 * @param initArgs ignored
	 * @throws TokenException never
	 */
	public void initialize(Object initArgs) throws TokenException {
	}

	/**
	 * @param tokenPresent list only slots holding a token (the single slot always does)
	 * @return the slots
	 * @throws TokenException never
	 */
	public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
		return new Slot[] { SLOT };
	}

	/**
	 * @param reserved ignored
	 * @throws TokenException never
	 */
	public void finalize(Object reserved) throws TokenException {
	}
}
