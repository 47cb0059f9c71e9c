// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11) driving a SafeNet eToken, a device this
// machine lacks: a single token kept in memory.
package iaik.pkcs.pkcs11;

/**
 * The description of the slot.
 */
public class SlotInfo {

	SlotInfo() {
	}

	/**
	 * @return the slot description
	 */
	public String getSlotDescription() {
		return "SafeNet eToken (in-memory stand-in)";
	}

	/**
	 * @return the maker of the slot
	 */
	public String getManufacturerID() {
		return "SafeNet";
	}

	@Override
	public String toString() {
		return getSlotDescription() + " / " + getManufacturerID();
	}
}
