package com.zenritia.consigno.sdk.provider.entrust.mscapi;

import com.entrust.toolkit.capi.CertContext;
import com.entrust.toolkit.capi.CertStore;
import com.entrust.toolkit.capi.CertStoreProvType;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.devices.AbstractDevice;
import com.zenritia.consigno.sdk.core.devices.DeviceContent;
import com.zenritia.consigno.sdk.core.devices.IInspectableDevice;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import iaik.x509.X509Certificate;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MS CAPI implementation of a Device: a signing certificate of the current user's "My" store of
 * Windows, read through the Entrust toolkit. The device id is the certificate's SHA-1 thumbprint
 * (hexadecimal); "all" inspects every signing certificate of the store.
 */
public class MSCAPIDevice extends AbstractDevice implements IInspectableDevice {

	private static final Logger logger = LoggerFactory.getLogger(MSCAPIDevice.class);

	/** The device id that stands for every certificate of the store when inspecting. */
	public static final String ALL = "all";

	private static final String CERT_STORE = "My";

	/** The store flags the API's CapiIdentityStore opens the store with. */
	private static final int CERT_STORE_FLAGS = 81920;

	private final String id;

	private KeyStore keystore;

	/**
	 * Creates the device.
	 * @param anId the certificate's thumbprint, or "all" (or null) to inspect the whole store.
	 */
	public MSCAPIDevice(String anId) {
		this.id = anId;
	}

	@Override
	public KeyStore getKeyStore(SecureCredentials aCredentials) throws SdkException {
		// Loaded once and cached until release, like the EPF device.
		if (keystore != null)
			return keystore;

		// Keys are lowercase thumbprints, so an uppercase id still matches; a null id or "all"
		// finds nothing here and ends as DEVICE_CANNOT_FIND.
		CertContext context = id == null ? null : readStore().get(id.toLowerCase());
		if (context == null) {
			throw new SdkException(SdkError.DEVICE_CANNOT_FIND, new String[]{id});
		}
		try {
			// KeyStore's constructor is protected; the empty anonymous subclass makes it callable
			// with this SPI and only a type name, no provider object.
			KeyStore loaded = new KeyStore(new MSCAPIKeystore(context), null, "MSCAPI") {};
			// MSCAPIKeystore ignores both arguments and logs in with the certificate context.
			loaded.load(null, null);
			// Cached only after loading succeeds, so a failed load is tried again on the next
			// call.
			keystore = loaded;
		} catch (Exception e) {
			throw new SdkException(SdkError.DEVICE_CANNOT_LOAD_DIGITAL_IDENTITY, e);
		}
		return keystore;
	}

	/**
	 * One entry per signing certificate, named by its thumbprint: the device's own certificate, or
	 * every one for "all".
	 */
	@Override
	public DeviceContent[] inspect() throws SdkException {
		List<DeviceContent> contents = new ArrayList<DeviceContent>();
		for (Map.Entry<String, CertContext> entry : readStore().entrySet()) {
			// Case-insensitive, like the lowercase lookup in getKeyStore; null or "all" selects
			// every entry.
			if (id == null || ALL.equalsIgnoreCase(id) || entry.getKey().equalsIgnoreCase(id)) {
				try {
					DeviceContent content = new DeviceContent(entry.getKey());
					content.addCertificate(new X509Certificate(entry.getValue().getCertBytes()));
					contents.add(content);
				} catch (Exception e) {
					// One failing certificate aborts the whole inspection.
					throw new SdkException(SdkError.DEVICE_INIT_ERROR, e);
				}
			}
		}
		// An empty array, never null, when nothing matches.
		return contents.toArray(new DeviceContent[contents.size()]);
	}

	/**
	 * The certificates of the store that have the digital signature key usage, by thumbprint
	 * (lowercase), in store order. Each context is a duplicate, usable after the store is closed.
	 */
	private Map<String, CertContext> readStore() throws SdkException {
		Map<String, CertContext> contexts = new LinkedHashMap<String, CertContext>();
		CertStore certStore = null;
		try {
			certStore = CertStore.openStore(CertStoreProvType.CERT_STORE_PROV_SYSTEM, 0, null, CERT_STORE_FLAGS, CERT_STORE);
			CertContext certContext = null;
			// Passing the previous context advances the enumeration; null marks its end.
			while (null != (certContext = certStore.enumCertificatesInStore(certContext))) {
				byte[] certBytes = certContext.getCertBytes();
				boolean[] keyUsage;
				try {
					// getKeyUsage gives null when the certificate has no key usage extension; such
					// certificates are left out below.
					keyUsage = new X509Certificate(certBytes).getKeyUsage();
				} catch (Exception e) {
					logger.warn("Unreadable certificate in store " + CERT_STORE, e);
					// An unparsable certificate is skipped so the rest of the store is still
					// listed.
					continue;
				}
				// Index 0 of key usage is digitalSignature.
				if (keyUsage != null && keyUsage[0]) {
					// duplicate() keeps the context usable after close; the same certificate met
					// twice keeps its first position with the later context.
					contexts.put(DigestUtils.sha1Hex(certBytes), certContext.duplicate());
				}
			}
		} catch (Exception e) {
			// Failing to open or enumerate the store is reported as DEVICE_CANNOT_FIND, naming the
			// store.
			throw new SdkException(SdkError.DEVICE_CANNOT_FIND, e, new String[]{CERT_STORE});
		} finally {
			if (certStore != null) {
				certStore.close();
			}
		}
		return contexts;
	}

	@Override
	public void release() throws SdkException {
		// Only drops the cache; the next getKeyStore reads the store and logs in again.
		keystore = null;
	}

	@Override
	protected String getJceProvider() {
		return "Entrust";
	}
}
