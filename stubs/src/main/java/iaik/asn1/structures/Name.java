// Stand-in for the IAIK-JCE library's iaik.asn1.structures.Name (not served by any registry):
// an X.500 distinguished name held as the JDK's X500Principal, read with BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.500 distinguished name.
 */
public class Name implements Principal {

	private final X500Principal principal;

	/**
	 * @param principal the name
	 */
	public Name(X500Principal principal) {
		this.principal = principal;
	}

	/**
	 * Returns the value of the first attribute of the given type.
	 *
	 * @param type the attribute type, e.g. {@link ObjectID#commonName}
	 * @return its value, or null when the name has none
	 */
	public String getRDN(ObjectID type) {
		RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs(type.getOid());
		if (rdns.length == 0) {
			return null;
		}
		Object value = rdns[0].getFirst().getValue();
		return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
	}

	/**
	 * @return the DER encoding of the name
	 */
	public byte[] getEncoded() {
		return principal.getEncoded();
	}

	/** The name as the JDK writes a certificate's subject name. */
	@Override
	public String getName() {
		return principal.toString();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Name && principal.equals(((Name) o).principal);
	}

	@Override
	public int hashCode() {
		return principal.hashCode();
	}
}
