// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11.objects) driving a SafeNet eToken, a
// device this machine lacks.
package iaik.pkcs.pkcs11.objects;

/**
 * A character-string attribute of a token object.
 */
public class CharArrayAttribute {

	private char[] value;

	/**
	 * @param value the value
	 */
	public void setCharArrayValue(char[] value) {
		this.value = value;
	}
}
