// Stand-in for the IAIK-JCE library's iaik.x509.X509Certificate (not served by any registry):
// parses with the JDK's CertificateFactory and hands every call on to the JDK certificate.
package iaik.x509;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate read from its DER or PEM (or bare Base64) encoding.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

	/**
	 * IAIK lets a certificate made by the no-argument constructor be filled with setters (serial,
	 * names, key, validity) and then signed, but this stub has no setters and no sign method, so
	 * this stays null. Most calls then throw NullPointerException, while getSubjectDN and
	 * getIssuerDN return null and toString returns "null".
	 */
	private java.security.cert.X509Certificate c;
	/** Subject name. */
	private Name j;
	/** Issuer name. */
	private Name g;

	/** An empty certificate (for subclasses); every call on it fails until one is parsed. */
	public X509Certificate() {
	}

	/**
	 * Parses a certificate from DER bytes, or from PEM or Base64 text.
	 *
	 * @param encoded the certificate
	 * @throws CertificateException if the bytes do not hold a certificate
	 */
	public X509Certificate(byte[] encoded) throws CertificateException {
		set((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der(encoded))));
	}

	static byte[] der(byte[] encoded) throws CertificateException {
		if (encoded == null || encoded.length == 0) {
			throw new CertificateException("No certificate data");
		}
		if (encoded[0] == 0x30) {
			return encoded;
		}
		String text = new String(encoded, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new CertificateException("Neither DER nor PEM", e);
		}
	}

	private void set(java.security.cert.X509Certificate cert) {
		c = cert;
		j = new Name(cert.getSubjectX500Principal());
		g = new Name(cert.getIssuerX500Principal());
	}

	@Override
	public Name getSubjectDN() {
		return j;
	}

	@Override
	public Name getIssuerDN() {
		return g;
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return c.getSubjectX500Principal();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return c.getIssuerX500Principal();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		c.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		c.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return c.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return c.getSerialNumber();
	}

	@Override
	public Date getNotBefore() {
		return c.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return c.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return c.getTBSCertificate();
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
	public boolean[] getIssuerUniqueID() {
		return c.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return c.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return c.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return c.getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return c.getBasicConstraints();
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		return c.getSubjectAlternativeNames();
	}

	@Override
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
		return c.getIssuerAlternativeNames();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return c.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		c.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		c.verify(key, sigProvider);
	}

	@Override
	public void verify(PublicKey key, Provider sigProvider)
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		c.verify(key, sigProvider);
	}

	@Override
	public PublicKey getPublicKey() {
		return c.getPublicKey();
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
	public String toString() {
		return String.valueOf(c);
	}
}
