// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11.objects) driving a SafeNet eToken, a
// device this machine lacks.
package iaik.pkcs.pkcs11.objects;

/**
 * A boolean attribute of a token object.
 */
public class BooleanAttribute {

	private Boolean value;

	/**
	 * @param value the value
	 */
	public void setBooleanValue(Boolean value) {
		this.value = value;
	}
}
