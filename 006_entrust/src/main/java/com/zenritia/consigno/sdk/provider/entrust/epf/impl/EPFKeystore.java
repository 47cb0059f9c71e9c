package com.zenritia.consigno.sdk.provider.entrust.epf.impl;

import com.entrust.toolkit.User;
import com.entrust.toolkit.credentials.CredentialReader;
import com.entrust.toolkit.credentials.FilenameProfileReader;
import com.entrust.toolkit.exceptions.LifespanException;
import com.entrust.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.lang.ArrayUtils;

/**
 * Read-only key store over an Entrust login: loading logs in to the Entrust profile (EPF) read
 * from the stream with the given password, and the store then holds one entry, the signing key
 * with its certificate chain (leaf first, as iaik.x509.X509Certificate). Registered as type "EPF"
 * by ZenritiaEntrustProvider.
 */
public class EPFKeystore extends KeyStoreSpi {

	/** The session the key belongs to, kept open while the store is in use. */
	private User user;
	/**
	 * Set together only after login and chain validation succeed; a null alias means the store is
	 * empty.
	 */
	private String alias;
	private PrivateKey key;
	private X509Certificate[] chain;

	/**
	 * Logs in to the profile. A null stream gives an empty store.
	 *
	 * @throws IOException when the profile cannot be opened; the toolkit's exception is kept as
	 *             the cause (UserBadPasswordException for a wrong password)
	 * @throws CertificateException when the signing certificate does not validate (the cause is
	 *             a LifespanException when it has expired)
	 */
	@Override
	public void engineLoad(InputStream aStream, char[] aPassword) throws IOException, CertificateException {
		// load(null, ...) asks for an empty store: nothing is logged in and every lookup answers
		// null or false.
		if (aStream == null) {
			return;
		}
		// The toolkit reads profiles from files: the stream is copied to a private temporary file.
		File profile = Files.createTempFile("profile", ".epf").toFile();
		// Wiped in the finally block whether the copy and login succeed or fail.
		SecureStringBuffer password = aPassword == null ? null : new SecureStringBuffer(aPassword);
		try {
			// REPLACE_EXISTING is needed because createTempFile has already created the empty
			// file; without it the copy throws FileAlreadyExistsException.
			Files.copy(aStream, profile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			login(new FilenameProfileReader(profile.getAbsolutePath()), password);
		} finally {
			if (password != null) {
				password.wipe();
			}
			// The profile copy is removed even when the copy or the login throws.
			profile.delete();
		}
	}

	/**
	 * Logs in with the reader and keeps the signing key and the validated chain of its
	 * certificate.
	 */
	protected void login(CredentialReader aReader, SecureStringBuffer aPassword) throws IOException, CertificateException {
		// A failed login leaves the fields untouched, so an earlier successful load stays in
		// place.
		User aUser = new User();
		try {
			aUser.login(aReader, aPassword);
		} catch (Exception e) {
			// Every login failure becomes the IOException KeyStore.load declares; the toolkit's
			// exception, such as UserBadPasswordException, stays reachable as the cause.
			throw new IOException("Login failed: " + e.getMessage(), e);
		}
		try {
			X509Certificate[] aChain = aUser.validate(aUser.getVerificationCertificate());
			// The toolkit gives the chain root first.
			ArrayUtils.reverse(aChain);
			// Certificates of another class are re-parsed from their encoding, so callers always
			// get iaik.x509.X509Certificate instances.
			for (int i = 0; i < aChain.length; i++) {
				if (!(aChain[i] instanceof iaik.x509.X509Certificate)) {
					aChain[i] = new iaik.x509.X509Certificate(aChain[i].getEncoded());
				}
			}
			// Assigned only after the whole chain has converted, so a failure leaves no
			// half-filled entry.
			key = aUser.getSigningKey();
			chain = aChain;
			// The alias is the leaf's subject DN in RFC 2253 form, e.g. "CN=User"; an empty chain
			// fails here and is reported as unreadable.
			alias = aChain[0].getSubjectX500Principal().getName();
			user = aUser;
		} catch (CertificateException e) {
			// Rethrown as is, so the generic catch below does not wrap it a second time.
			throw e;
		} catch (LifespanException e) {
			// Must stay before the generic catch, or an expired certificate would be reported as
			// unreadable.
			throw new CertificateException("The certificate is expired or not yet valid", e);
		} catch (Exception e) {
			throw new CertificateException("The certificate chain cannot be read", e);
		}
	}

	/**
	 * The key is unlocked by the login, so no password is needed here (a null password is fine).
	 */
	@Override
	public Key engineGetKey(String anAlias, char[] aPassword) {
		// The alias must match exactly and case-sensitively; any other alias gives null.
		return engineIsKeyEntry(anAlias) ? key : null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String anAlias) {
		// A copy of the array, so callers cannot reorder the stored chain.
		return engineIsKeyEntry(anAlias) ? chain.clone() : null;
	}

	@Override
	public Certificate engineGetCertificate(String anAlias) {
		return engineIsKeyEntry(anAlias) ? chain[0] : null;
	}

	@Override
	public Date engineGetCreationDate(String anAlias) {
		// No creation date is recorded.
		return null;
	}

	@Override
	public Enumeration<String> engineAliases() {
		return alias == null ? Collections.<String>emptyEnumeration() : Collections.enumeration(Collections.singleton(alias));
	}

	@Override
	public boolean engineContainsAlias(String anAlias) {
		return engineIsKeyEntry(anAlias);
	}

	@Override
	public int engineSize() {
		return alias == null ? 0 : 1;
	}

	@Override
	public boolean engineIsKeyEntry(String anAlias) {
		return alias != null && alias.equals(anAlias);
	}

	@Override
	public boolean engineIsCertificateEntry(String anAlias) {
		// The only entry is a key entry.
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate aCertificate) {
		// Only the leaf maps to the alias; the CA certificates of the chain give null.
		return chain != null && chain[0].equals(aCertificate) ? alias : null;
	}

	@Override
	public void engineSetKeyEntry(String anAlias, Key aKey, char[] aPassword, Certificate[] aChain) throws KeyStoreException {
		// All writes throw: the entry only reflects the login.
		throw new KeyStoreException("Read-only key store");
	}

	@Override
	public void engineSetKeyEntry(String anAlias, byte[] aKey, Certificate[] aChain) throws KeyStoreException {
		throw new KeyStoreException("Read-only key store");
	}

	@Override
	public void engineSetCertificateEntry(String anAlias, Certificate aCertificate) throws KeyStoreException {
		throw new KeyStoreException("Read-only key store");
	}

	@Override
	public void engineDeleteEntry(String anAlias) throws KeyStoreException {
		throw new KeyStoreException("Read-only key store");
	}

	@Override
	public void engineStore(OutputStream aStream, char[] aPassword) throws IOException {
		throw new IOException("Read-only key store");
	}
}
