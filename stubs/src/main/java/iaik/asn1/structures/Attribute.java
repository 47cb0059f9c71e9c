// Stand-in for the IAIK-JCE library's iaik.asn1.structures.Attribute (not served by any registry):
// held as a BouncyCastle CMS attribute.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;

/**
 * An attribute: a type and its set of values.
 */
public class Attribute {

	private final org.bouncycastle.asn1.cms.Attribute attribute;

	/**
	 * @param type the attribute type
	 * @param values its values
	 */
	public Attribute(ObjectID type, ASN1Object[] values) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (ASN1Object value : values) {
			v.add(value.toASN1Encodable());
		}
		attribute = new org.bouncycastle.asn1.cms.Attribute(type.getOid(), new DERSet(v));
	}

	/**
	 * @return the BouncyCastle form of the attribute
	 */
	public org.bouncycastle.asn1.cms.Attribute toBC() {
		return attribute;
	}
}
