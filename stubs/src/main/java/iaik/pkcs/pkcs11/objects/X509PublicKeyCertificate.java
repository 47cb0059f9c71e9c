// Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11.objects) driving a SafeNet eToken, a
// device this machine lacks.
package iaik.pkcs.pkcs11.objects;

/**
 * An X.509 certificate object (CKO_CERTIFICATE, CKC_X_509).
 */
public class X509PublicKeyCertificate {

	private final BooleanAttribute token = new BooleanAttribute();
	private final BooleanAttribute privateObject = new BooleanAttribute();
	private final CharArrayAttribute label = new CharArrayAttribute();
	private final ByteArrayAttribute id = new ByteArrayAttribute();
	private final ByteArrayAttribute subject = new ByteArrayAttribute();
	private final ByteArrayAttribute issuer = new ByteArrayAttribute();
	private final ByteArrayAttribute serialNumber = new ByteArrayAttribute();
	private final ByteArrayAttribute value = new ByteArrayAttribute();

	/** @return CKA_TOKEN: whether the object persists on the token */
	public BooleanAttribute getToken() {
		return token;
	}

	/** @return CKA_PRIVATE: whether reading the object needs a login */
	public BooleanAttribute getPrivate() {
		return privateObject;
	}

	/** @return CKA_LABEL */
	public CharArrayAttribute getLabel() {
		return label;
	}

	/** @return CKA_ID */
	public ByteArrayAttribute getId() {
		return id;
	}

	/** @return CKA_SUBJECT: DER of the subject name */
	public ByteArrayAttribute getSubject() {
		return subject;
	}

	/** @return CKA_ISSUER: DER of the issuer name */
	public ByteArrayAttribute getIssuer() {
		return issuer;
	}

	/** @return CKA_SERIAL_NUMBER: DER of the serial number INTEGER */
	public ByteArrayAttribute getSerialNumber() {
		return serialNumber;
	}

	/** @return CKA_VALUE: DER of the certificate */
	public ByteArrayAttribute getValue() {
		return value;
	}
}
