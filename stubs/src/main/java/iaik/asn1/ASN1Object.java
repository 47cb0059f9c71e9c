// Stand-in for the IAIK-JCE library's iaik.asn1.ASN1Object (not served by any registry):
// an ASN.1 value held as a BouncyCastle ASN1Encodable.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An ASN.1 value.
 */
public class ASN1Object {

	private final ASN1Encodable value;

	/**
	 * @param value the BouncyCastle form of the value
	 */
	public ASN1Object(ASN1Encodable value) {
		this.value = value;
	}

	/**
	 * @return the BouncyCastle form of the value
	 */
	public ASN1Encodable toASN1Encodable() {
		return value;
	}
}
