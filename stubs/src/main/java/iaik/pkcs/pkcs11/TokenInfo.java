// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11) driving a SafeNet eToken, a device this
// machine lacks: a single token kept in memory.
package iaik.pkcs.pkcs11;

/**
 * The description of the token.
 */
public class TokenInfo {

	/**
	 * @return the serial number of the token
	 */
	public String getSerialNumber() {
		// Fixed here; a real token reports its own serial number.
		return "0000000000000001";
	}

	/**
	 * @return the model of the token
	 */
	public String getModel() {
		return "eToken";
	}

	/**
	 * @return the maker of the token
	 */
	public String getManufacturerID() {
		return "SafeNet";
	}
}
