package com.zenritia.consigno.api;

import com.entrust.toolkit.capi.CertContext;
import com.entrust.toolkit.capi.CertStore;
import com.entrust.toolkit.capi.CertStoreProvType;
import com.entrust.toolkit.exceptions.CapiException;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.EntrustJCEProvider;
import com.zenritia.consigno.api.signature.IIdentityStore;
import com.zenritia.consigno.api.signature.X509CertificateHolder;
import com.zenritia.consigno.api.utils.DNUtils;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of IIdentityStore used to access MS CAPI identities.
 * 
 * 
 */
public class CapiIdentityStore implements IIdentityStore {

	/** The logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(CapiIdentityStore.class
			.getName());

	/**
	 * Name of the setting that carries the native CAPI library location.
	 */
	public static final String JNI_CAPI_DLL_PATH = "JNI_CAPI_DLL_PATH"; //$NON-NLS-1$

	private static final String CERT_STORE = "My"; //$NON-NLS-1$

	/**
	 * A cache that maps Subject DN to its corresponding CertContext.
	 */
	private final Map<String, CertContext> certContextCache = new HashMap<String, CertContext>();

	/**
	 * Comparator for sorting identity holders
	 */
	private static final Comparator<X509CertificateHolder> IDENT_COMPARATOR;

	static {
		// Initializes the Entrust CAPI provider; the return value is ignored.
		EntrustJCEProvider.init();

		// Orders by common name ignoring case; a null common name raises NullPointerException
		// during sorting.
		IDENT_COMPARATOR = new Comparator<X509CertificateHolder>() {
			@Override
			public int compare(X509CertificateHolder o1, X509CertificateHolder o2) {
				int result = o1.getCommonName().toLowerCase()
						.compareTo(o2.getCommonName().toLowerCase());
				return result;
			}
		};
	}

	@Override
	public IdentityStoreFactory.IdentityStoreType getIdentityStoreType() {
		return IdentityStoreFactory.IdentityStoreType.MSCAPI;
	}

	@Override
	public List<Certificate> getCertificateIdentities() throws Exception {
		// Build list of results
		List<Certificate> certificateIdentities = new ArrayList<Certificate>();

		// Load Identities
		Set<X509CertificateHolder> capiIdentities = getCertificates();

		// Sort identities by holder name.
		List<X509CertificateHolder> identities = new ArrayList<X509CertificateHolder>(
				capiIdentities);
		Collections.sort(identities, IDENT_COMPARATOR);

		for (X509CertificateHolder identity : identities) {
			try {
				// Entries whose URI cannot be built are logged and dropped, not propagated.
				certificateIdentities.add(new Certificate(
						"mscapi://CURRENT_USER/" + identity.getName())); //$NON-NLS-1$
			} catch (Exception e) {
				LOGGER.warn("Unable to build Certificate from X509CertificateHolder", e); //$NON-NLS-1$
			}
		}
		return certificateIdentities;
	}

	/**
	 * Returns a set of all the available certificates. Since this class is the
	 * factory for the List of {@link Certificate} entries this also maintain
	 * the cache {@link CertContext} objects for later update.
	 * 
	 * @return the set of all the available certificates.
	 * @throws ApiException
	 */
	public Set<X509CertificateHolder> getCertificates() throws ApiException {
		// Every failure inside is logged and swallowed, so callers receive a partial or empty set
		// rather than an exception.
		Set<X509CertificateHolder> identities = new HashSet<X509CertificateHolder>();

		CertStore certStore = null;
		try {
			try {
				// Open the certificate store which contains all our private keys
				certStore = CertStore.openStore(CertStoreProvType.CERT_STORE_PROV_SYSTEM, 0,
						null, 81920, CERT_STORE);
			}
			catch (CapiException e) {
				LOGGER.error("Unable to open certificate store " + CERT_STORE, e);
				throw e;
			}
			if (certStore == null) {
				LOGGER.warn("Unable to open certificate store " + CERT_STORE);
				throw new Exception("Unable to open certificate store " + CERT_STORE);
			}

			CertContext certContext = null;
			// Passing the previous context advances the enumeration; null marks its end.
			while (null != (certContext = certStore.enumCertificatesInStore(certContext))) {
				try {
					byte[] certBytes = certContext.getCertBytes();
					X509Certificate cert = new X509Certificate(certBytes);
					java.security.cert.X509Certificate certInterface = cert;
                    // Index 0 of key usage is digitalSignature; certificates without it are
                    // excluded.
                    if (cert != null && cert.getKeyUsage()[0] && LicenseManager.INSTANCE.isAnAuthorizedCertificate(cert)) {
						// The cache is keyed by subject DN, so two certificates with the same
						// subject keep only the last context.
						X509CertificateHolder identity = new X509CertificateHolder(cert);
						identities.add(identity);
						// Cache a copy of the context, the enumeration reuses the original
						certContextCache.put(certInterface.getSubjectDN().getName(),
								certContext.duplicate());
					} else {
						LOGGER.info("Unauthorized certificate: " + certInterface.getSubjectDN().getName());
					}
				} catch (Exception ex) {}
			}
		} catch (Exception ex) {
			LOGGER.error("An error occured during the certificate listing.", ex);
		} finally {
			if (certStore != null) {
				// Cached contexts are duplicates, so they stay usable after the store is closed.
				certStore.close();
			}
		}
		return identities;
	}

	/**
	 * Gets the {@link CertContext} from the provided {@link Certificate}.
	 * 
	 * @param aCertificate
	 *            contains the MS CAPI certificate information.
	 * @return the {@link CertContext} from the provided {@link Certificate}.
	 */
	public CertContext getCertContext(com.zenritia.consigno.api.Certificate aCertificate) {
		return getCertContext(aCertificate, true);
	}

	/**
	 * allowRefresh bounds recursion: after one reload and retry the lookup is done with it false,
	 * so it recurses at most once.
	 */
	private CertContext getCertContext(com.zenritia.consigno.api.Certificate aCertificate, boolean allowRefresh) {
		// Check if initialized?
		boolean useCache = allowRefresh;
		// An empty cache triggers one load; if nothing is found afterwards there is nothing to
		// match.
		if (certContextCache == null || certContextCache.isEmpty()) {
			useCache = false;
			try {
				// Exception merely means we will return null below
				getCertificates();
			} catch (ApiException ex) {
			}
			if (certContextCache == null || certContextCache.isEmpty()) {
				return null;
			}
		}

		Set<Map.Entry<String, CertContext>> entrySet = certContextCache.entrySet();
		for (Map.Entry<String, CertContext> entry : entrySet) {
			try {
				if (DNUtils.matches(entry.getKey(), aCertificate.getURIPath())) {
					return entry.getValue();
				}
			} catch (ApiException ex) {
				LOGGER.error("Unable to compare: " + entry.getKey() + " and " + aCertificate.getURIPath(), ex); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// A miss on a cache that was already populated reloads the store once and retries, picking
		// up certificates added since the last listing.
		if (useCache) {
			// In case the cache isnt up to date
			try {
				getCertificates();
			} catch (ApiException ex) {
			}

			if (null != certContextCache && !certContextCache.isEmpty()) {
				return getCertContext(aCertificate, false);
			}
		}

		return null;
	}
}
