// Stand-in for the IAIK-JCE library's iaik.pkcs.pkcs7.SignerInfo (not served by any registry):
// builds a BouncyCastle SignerInfoGenerator, using whatever provider accepts the key.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.util.Hashtable;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * One signer of a signed data: its certificate, algorithms, key and signed attributes.
 */
public class SignerInfo {

	private final IssuerAndSerialNumber issuerAndSerialNumber;
	private final AlgorithmID digestAlgorithm;
	private final AlgorithmID signatureAlgorithm;
	private final PrivateKey privateKey;
	private Attribute[] authenticatedAttributes = new Attribute[0];

	/**
	 * @param issuerAndSerialNumber the signer's certificate
	 * @param digestAlgorithm the digest algorithm
	 * @param signatureAlgorithm the signature algorithm
	 * @param privateKey the signer's key
	 */
	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.digestAlgorithm = digestAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
		this.privateKey = privateKey;
	}

	/**
	 * Sets the signed attributes; the message digest is added when signing.
	 *
	 * @param attributes the attributes
	 */
	public void setAuthenticatedAttributes(Attribute[] attributes) {
		authenticatedAttributes = attributes;
	}

	SignerInfoGenerator toGenerator() throws OperatorCreationException, CertificateEncodingException {
		CMSAttributeTableGenerator signedAttributes = parameters -> {
			Hashtable<Object, Object> table = new Hashtable<>();
			for (Attribute attribute : authenticatedAttributes) {
				table.put(attribute.toBC().getAttrType(), attribute.toBC());
			}
			byte[] digest = (byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST);
			table.put(CMSAttributes.messageDigest, new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest,
					new DERSet(new DEROctetString(digest))));
			return new AttributeTable(table);
		};
		// The SignerInfo names the signature algorithm given (rsaEncryption), not sha256WithRSAEncryption.
		return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build(),
				algorithm -> new AlgorithmIdentifier(signatureAlgorithm.getAlgorithm(), DERNull.INSTANCE))
				.setSignedAttributeGenerator(signedAttributes)
				.build(new JcaContentSignerBuilder(digestAlgorithm.getName() + "with" + signatureAlgorithm.getName())
						.build(privateKey), new JcaX509CertificateHolder(issuerAndSerialNumber.getCertificate()));
	}
}
