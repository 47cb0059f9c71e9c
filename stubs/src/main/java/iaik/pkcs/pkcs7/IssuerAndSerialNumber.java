// Stand-in for the IAIK-JCE library's iaik.pkcs.pkcs7.IssuerAndSerialNumber (not served by any registry).
package iaik.pkcs.pkcs7;

import java.security.cert.X509Certificate;

/**
 * Names the signer's certificate by its issuer and serial number.
 */
public class IssuerAndSerialNumber {

	private final X509Certificate certificate;

	/**
	 * @param certificate the signer's certificate
	 */
	public IssuerAndSerialNumber(X509Certificate certificate) {
		// The whole certificate is kept; IAIK's class keeps only the issuer name and serial
		// number.
		this.certificate = certificate;
	}

	X509Certificate getCertificate() {
		return certificate;
	}
}
