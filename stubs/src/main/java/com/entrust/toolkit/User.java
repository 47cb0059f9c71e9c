// Stand-in for com.entrust.toolkit.User of the Entrust Java Toolkit (not served): a session opened
// from a credential reader (profile file, CAPI store, or enrolment at the CA), handing the
// cryptography on to the JDK.
package com.entrust.toolkit;

import com.entrust.toolkit.credentials.CredentialReader;
import com.entrust.toolkit.credentials.CredentialWriter;
import com.entrust.toolkit.credentials.UserStatus;
import com.entrust.toolkit.exceptions.LifespanException;
import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.entrust.toolkit.exceptions.UserFatalException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;
import com.entrust.toolkit.util.ManagerTransport;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.entrust.toolkit.x509.LdapDirectory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A PKI user: logs in with credentials and gives their key and certificates.
 */
public class User {

	private LdapDirectory directory;
	private ManagerTransport transport;
	private CredentialWriter writer;

	private PrivateKey signingKey;
	/** The user's chain, leaf first. */
	private iaik.x509.X509Certificate[] chain;
	private boolean created;

	public User() {
	}

	public boolean isLoggedIn() {
		return signingKey != null;
	}

	/** The writer that stores credentials obtained from the CA at login. */
	public void setCredentialWriter(CredentialWriter writer) {
		this.writer = writer;
	}

	/** The directory and the CA that login may need (either may be null). */
	public void setConnections(LdapDirectory directory, ManagerTransport transport) {
		this.directory = directory;
		this.transport = transport;
	}

	/**
	 * Opens the session. With a creator (reference number and authorization code) the credentials
	 * come from the CA and are stored with the writer under the password.
	 *
	 * @param password the credentials' password (may be null)
	 * @throws UserBadPasswordException when the password does not open the credentials
	 * @throws UserFatalException when the credentials cannot be read or obtained (caused by the
	 *             CA's refusal, if any)
	 */
	public void login(CredentialReader reader, SecureStringBuffer password) throws UserFatalException {
		KeyStore.PrivateKeyEntry entry = reader.read(transport, password);
		Certificate[] certs = entry.getCertificateChain();
		iaik.x509.X509Certificate[] read = new iaik.x509.X509Certificate[certs.length];
		try {
			for (int i = 0; i < certs.length; i++) {
				read[i] = new iaik.x509.X509Certificate(certs[i].getEncoded());
			}
		} catch (CertificateException e) {
			throw new UserFatalException("The credentials hold an unreadable certificate: " + e);
		}
		if (reader.isNew() && writer != null) {
			writer.write(entry, password);
		}
		chain = read;
		created = reader.isNew();
		signingKey = entry.getPrivateKey();
	}

	/** Closes the session. */
	public void logout() throws UserNotLoggedInException {
		checkLoggedIn();
		signingKey = null;
		chain = null;
		created = false;
	}

	public UserStatus getStatus() {
		if (!isLoggedIn()) {
			return new UserStatus(false, null, null, false);
		}
		return new UserStatus(true, chain[0].getSubjectX500Principal().getName(), chain[0].getNotAfter(), created);
	}

	/** @return the user's own certificate(s) */
	public iaik.x509.X509Certificate[] getUserCertificates() throws UserNotLoggedInException {
		checkLoggedIn();
		return new iaik.x509.X509Certificate[] { chain[0] };
	}

	/** @return the certificate of the signing key */
	public iaik.x509.X509Certificate getVerificationCertificate() throws UserNotLoggedInException {
		checkLoggedIn();
		return chain[0];
	}

	public PrivateKey getSigningKey() throws UserNotLoggedInException {
		checkLoggedIn();
		return signingKey;
	}

	/**
	 * Validates a certificate now against the user's chain: each certificate within its validity
	 * period, then PKIX (signatures, names, CA constraints; no revocation check) up to the chain's
	 * self-signed root, which is the trust anchor.
	 *
	 * @return the certification path, root first
	 * @throws LifespanException when a certificate of the path has expired or is not yet valid
	 * @throws CertificateException when the path cannot be built or does not validate
	 */
	public X509Certificate[] validate(X509Certificate certificate) throws UserNotLoggedInException, LifespanException, CertificateException {
		checkLoggedIn();
		List<X509Certificate> path = new ArrayList<>();
		X509Certificate current = certificate;
		path.add(current);
		while (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
			X509Certificate issuer = null;
			for (X509Certificate candidate : chain) {
				if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && !path.contains(candidate)) {
					issuer = candidate;
					break;
				}
			}
			if (issuer == null) {
				throw new CertificateException("No issuer of " + current.getSubjectX500Principal() + " among the user's certificates");
			}
			path.add(issuer);
			current = issuer;
		}
		Date now = new Date();
		for (X509Certificate cert : path) {
			try {
				cert.checkValidity(now);
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				throw new LifespanException(cert.getSubjectX500Principal() + ": " + e.getMessage());
			}
		}
		X509Certificate root = path.get(path.size() - 1);
		try {
			root.verify(root.getPublicKey());
			PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
			params.setRevocationEnabled(false);
			params.setDate(now);
			CertPathValidator.getInstance("PKIX").validate(
					CertificateFactory.getInstance("X.509").generateCertPath(path.subList(0, path.size() - 1)), params);
		} catch (GeneralSecurityException e) {
			throw new CertificateException("The certificate does not validate: " + e.getMessage(), e);
		}
		Collections.reverse(path);
		iaik.x509.X509Certificate[] result = new iaik.x509.X509Certificate[path.size()];
		for (int i = 0; i < result.length; i++) {
			X509Certificate cert = path.get(i);
			result[i] = cert instanceof iaik.x509.X509Certificate ? (iaik.x509.X509Certificate) cert : new iaik.x509.X509Certificate(cert.getEncoded());
		}
		return result;
	}

	private void checkLoggedIn() throws UserNotLoggedInException {
		if (!isLoggedIn()) {
			throw new UserNotLoggedInException();
		}
	}
}
