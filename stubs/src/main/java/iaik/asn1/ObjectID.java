// Stand-in for the IAIK-JCE library's iaik.asn1.ObjectID (not served by any registry):
// an object identifier held as a BouncyCastle ASN1ObjectIdentifier.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * An ASN.1 OBJECT IDENTIFIER.
 */
public class ObjectID extends ASN1Object {

	/** PKCS#9 contentType attribute. */
	public static final ObjectID contentType = new ObjectID(PKCSObjectIdentifiers.pkcs_9_at_contentType);
	/** PKCS#9 signingTime attribute. */
	public static final ObjectID signingTime = new ObjectID(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
	/** PKCS#7 data content type. */
	public static final ObjectID pkcs7_data = new ObjectID(PKCSObjectIdentifiers.data);
	/** X.520 common name. */
	public static final ObjectID commonName = new ObjectID(BCStyle.CN);

	/**
	 * @param oid the identifier
	 */
	public ObjectID(ASN1ObjectIdentifier oid) {
		super(oid);
	}

	/**
	 * @return the BouncyCastle form of the identifier
	 */
	public ASN1ObjectIdentifier getOid() {
		return (ASN1ObjectIdentifier) toASN1Encodable();
	}
}
