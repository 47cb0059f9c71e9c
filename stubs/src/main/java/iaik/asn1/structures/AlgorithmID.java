// Stand-in for the IAIK-JCE library's iaik.asn1.structures.AlgorithmID (not served by any registry).
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * An algorithm identifier with its JCA name.
 */
public class AlgorithmID {

	/** SHA-256 digest. */
	public static final AlgorithmID sha256 = new AlgorithmID(NISTObjectIdentifiers.id_sha256, "SHA256");
	/** RSA (PKCS#1 v1.5) signature. */
	public static final AlgorithmID rsaEncryption = new AlgorithmID(PKCSObjectIdentifiers.rsaEncryption, "RSA");

	private final ASN1ObjectIdentifier algorithm;
	private final String name;

	private AlgorithmID(ASN1ObjectIdentifier algorithm, String name) {
		this.algorithm = algorithm;
		this.name = name;
	}

	/**
	 * @return the object identifier of the algorithm
	 */
	public ASN1ObjectIdentifier getAlgorithm() {
		return algorithm;
	}

	/**
	 * @return the JCA name of the algorithm, e.g. "SHA256" or "RSA"
	 */
	public String getName() {
		return name;
	}
}
