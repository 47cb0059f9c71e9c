// Stand-in for com.entrust.toolkit.capi.CertStore of the Entrust Java Toolkit (not served). The
// Windows certificate store is stood in for by a PKCS#12 file named by the system property
// standin.capi.store (password: system property standin.capi.password, default "capi"); the store
// is empty when the property is unset or the file is missing.
package com.entrust.toolkit.capi;

import com.entrust.toolkit.exceptions.CapiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An opened certificate store: a snapshot of its certificates.
 */
public class CertStore {

	private final List<CertContext> contexts;

	private CertStore(List<CertContext> contexts) {
		this.contexts = contexts;
	}

	/**
	 * Opens the store (the stand-in holds one store, whatever the type, flags and name).
	 */
	public static CertStore openStore(CertStoreProvType type, int encodingType, Object para, int flags, String name) throws CapiException {
		KeyStore store = load();
		List<CertContext> list = new ArrayList<>();
		try {
			for (String alias : Collections.list(store.aliases())) {
				Certificate cert = store.getCertificate(alias);
				if (cert != null) {
					list.add(new CertContext(alias, cert.getEncoded(), list.size()));
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CapiException("The certificate store cannot be read", e);
		}
		return new CertStore(list);
	}

	/**
	 * @param previous the context last returned, or null to start
	 * @return the next certificate, or null at the end
	 */
	public CertContext enumCertificatesInStore(CertContext previous) {
		int next = previous == null ? 0 : previous.index + 1;
		return next < contexts.size() ? contexts.get(next) : null;
	}

	public void close() {
	}

	/**
	 * Stand-in plumbing: the private key and chain of a certificate of the store.
	 */
	public static synchronized KeyStore.PrivateKeyEntry getKeyEntry(CertContext context) throws CapiException {
		KeyStore store = load();
		try {
			Certificate cert = store.getCertificate(context.alias);
			if (cert == null || !Arrays.equals(cert.getEncoded(), context.encoded) || !store.isKeyEntry(context.alias)) {
				throw new CapiException("The store holds no private key for this certificate", null);
			}
			return (KeyStore.PrivateKeyEntry) store.getEntry(context.alias, new KeyStore.PasswordProtection(password()));
		} catch (GeneralSecurityException e) {
			throw new CapiException("The private key cannot be read from the store", e);
		}
	}

	/**
	 * Stand-in plumbing: adds a private key and its chain to the store, creating its file.
	 */
	public static synchronized void addKeyEntry(KeyStore.PrivateKeyEntry entry) throws CapiException {
		String file = System.getProperty("standin.capi.store");
		if (file == null) {
			throw new CapiException("No certificate store is set (system property standin.capi.store)", null);
		}
		KeyStore store = load();
		BigInteger serial = ((X509Certificate) entry.getCertificate()).getSerialNumber();
		try {
			store.setKeyEntry("key-" + serial.toString(16), entry.getPrivateKey(), password(), entry.getCertificateChain());
			File parent = new File(file).getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				store.store(out, password());
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new CapiException("The certificate store " + file + " cannot be written", e);
		}
	}

	private static synchronized KeyStore load() throws CapiException {
		String file = System.getProperty("standin.capi.store");
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			if (file == null || !new File(file).isFile()) {
				store.load(null, null);
			} else {
				try (InputStream in = new FileInputStream(file)) {
					store.load(in, password());
				}
			}
			return store;
		} catch (IOException | GeneralSecurityException e) {
			throw new CapiException("The certificate store " + file + " cannot be opened", e);
		}
	}

	private static char[] password() {
		return System.getProperty("standin.capi.password", "capi").toCharArray();
	}
}
