// Stand-in for the IAIK-JCE library's iaik.asn1.INTEGER (not served by any registry):
// an ASN.1 INTEGER held as a BouncyCastle ASN1Integer.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * An ASN.1 INTEGER.
 */
public class INTEGER extends ASN1Object {

	/**
	 * @param value the value
	 */
	public INTEGER(BigInteger value) {
		super(new ASN1Integer(value));
	}
}
