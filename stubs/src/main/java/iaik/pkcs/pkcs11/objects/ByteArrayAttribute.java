// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11.objects) driving a SafeNet eToken, a
// device this machine lacks.
package iaik.pkcs.pkcs11.objects;

/**
 * A byte-string attribute of a token object.
 */
public class ByteArrayAttribute {

	private byte[] value;

	/**
	 * @param value the value
	 */
	public void setByteArrayValue(byte[] value) {
		this.value = value;
	}
}
