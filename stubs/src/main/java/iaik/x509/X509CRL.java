// Stand-in for the IAIK-JCE library's iaik.x509.X509CRL (not served by any registry):
// parses with the JDK's CertificateFactory and hands every call on to the JDK CRL.
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 CRL read from its DER (or PEM) encoding.
 */
public class X509CRL extends java.security.cert.X509CRL {

	/**
	 * Unlike IAIK's X509CRL, which can also be built from scratch with setters, given revoked
	 * entries and signed, this stub only parses a CRL and hands every call on to the JDK object.
	 */
	private final java.security.cert.X509CRL c;

	/**
	 * Parses a CRL.
	 *
	 * @param encoded the CRL
	 * @throws CRLException if the bytes do not hold a CRL
	 */
	public X509CRL(byte[] encoded) throws CRLException {
		try {
			c = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			throw new CRLException(e);
		}
	}

	@Override
	public byte[] getEncoded() throws CRLException {
		return c.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		c.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		c.verify(key, sigProvider);
	}

	@Override
	public int getVersion() {
		return c.getVersion();
	}

	@Override
	public Principal getIssuerDN() {
		// This stub returns the JDK's issuer principal, whereas IAIK's CRL gives an
		// iaik.asn1.structures.Name here, as the certificate stub does, so a cast to Name fails on
		// this stub.
		return c.getIssuerDN();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return c.getIssuerX500Principal();
	}

	@Override
	public Date getThisUpdate() {
		return c.getThisUpdate();
	}

	@Override
	public Date getNextUpdate() {
		return c.getNextUpdate();
	}

	@Override
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		return c.getRevokedCertificate(serialNumber);
	}

	@Override
	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		return c.getRevokedCertificates();
	}

	@Override
	public byte[] getTBSCertList() throws CRLException {
		return c.getTBSCertList();
	}

	@Override
	public byte[] getSignature() {
		return c.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return c.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return c.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return c.getSigAlgParams();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return c.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return c.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return c.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return c.getExtensionValue(oid);
	}

	@Override
	public boolean isRevoked(Certificate cert) {
		return c.isRevoked(cert);
	}

	@Override
	public String toString() {
		return c.toString();
	}
}
