// Stand-in for the IAIK-JCE library's iaik.asn1.DerCoder (not served by any registry):
// DER encoding handed on to BouncyCastle.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * DER encoder of ASN.1 values.
 */
public final class DerCoder {

	private DerCoder() {
	}

	/**
	 * Writes the DER encoding (tag, length and contents) of a value.
	 *
	 * @param object the value
	 * @param out where to write it
	 * @throws IOException if writing fails
	 */
	public static void encodeTo(ASN1Object object, OutputStream out) throws IOException {
		out.write(object.toASN1Encodable().toASN1Primitive().getEncoded(ASN1Encoding.DER));
	}
}
