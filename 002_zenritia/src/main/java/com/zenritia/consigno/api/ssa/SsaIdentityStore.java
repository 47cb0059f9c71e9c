/*
 * Keeps an in-memory index of signing certificates built from the credentials an SSA service
 * reports, and serves it as this identity store's certificate list. getCertificateIdentities loads
 * lazily. While allCertificatesLoaded is false and the service is available,
 * loadFullSsaCertificates drops certificates whose ids have vanished and runs loadCredentialInfo
 * per id to create or refresh SsaCertificate entries, then the sorted list goes to the cache
 * service. When the service is unavailable, the indexes are rebuilt from the cache service's
 * stored certificates instead. Three maps and one list share the same SsaCertificate objects and
 * are updated together.
 */
package com.zenritia.consigno.api.ssa;

import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.IdentityStoreFactory;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.signature.IIdentityStore;
import com.zenritia.consigno.api.signature.X509CertificateHolder;
import com.zenritia.consigno.api.ssa.entity.SsaCredential;
import com.zenritia.consigno.api.utils.CertificateUtils;
import com.zenritia.consigno.api.utils.IntuitiveStringComparator;

import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsaIdentityStore implements IIdentityStore {
	
	private static final Logger logger = LoggerFactory.getLogger(SsaIdentityStore.class);

	private final ISsaService ssaService;
	private final ISsaCacheService ssaCacheService;

	/**
	 * Holds the credentials of enabled ids seen by loadCredentialInfo; it is filled only on the
	 * online path, never from the persisted cache.
	 */
	private final Map<String, SsaCredential> ssaCredentialsById = new HashMap<>();
	/**
	 * Its key set is what loadFullSsaCertificates compares with the service's current ids to find
	 * certificates to drop.
	 */
	private final Map<String, SsaCertificate> ssaCertificatesByCredentialId = new HashMap<>();
	/**
	 * Holds the same certificate objects keyed by getLocation().toString(), the string
	 * getSsaCertificatesByUri looks up.
	 */
	private final Map<String, SsaCertificate> ssaCertificatesByUri = new HashMap<>();
	/**
	 * getCertificateIdentities returns this list object itself, so callers see later loads change
	 * it.
	 */
	private final List<Certificate> allSsaCertificateIdentities = new LinkedList<>();
	/**
	 * Set true only at the end of loadFullSsaCertificates; the offline branch leaves it false, so
	 * every later call tries the service again.
	 */
	private boolean allCertificatesLoaded = false;

	public SsaIdentityStore(ISsaService ssaService, ISsaCacheService ssaCacheService) {
		this.ssaService = ssaService;
		this.ssaCacheService = ssaCacheService;
	}

	@Override
	public Object getServiceProvider() {
		return getSsaService();
	}

	public ISsaService getSsaService() {
		return this.ssaService;
	}

	/**
	 * Returns null for a null id or for an id with no enabled credential loaded online.
	 */
	public SsaCredential getSsaCredentialById(String credentialId) {
		return credentialId != null ? ssaCredentialsById.get(credentialId) : null;
	}

	public SsaCertificate getSsaCertificatesByCredentialId(String credentialId) {
		return credentialId != null ? ssaCertificatesByCredentialId.get(credentialId) : null;
	}

	public Certificate getSsaCertificatesByUri(String uri) {
		return uri != null ? ssaCertificatesByUri.get(uri) : null;
	}

	/**
	 * Used before rebuilding from the persisted cache, so entries from an earlier online load do
	 * not linger beside the cached ones.
	 */
	private void clearInternalCache() {
		ssaCredentialsById.clear();
		ssaCertificatesByCredentialId.clear();
		ssaCertificatesByUri.clear();
		allSsaCertificateIdentities.clear();
		invalidateInternalCache();
	}

	private void invalidateInternalCache() {
		this.allCertificatesLoaded = false;
	}

	/**
	 * Invalidates the certificate cache stored internally by the IdentityStore. But the
	 * certificates will NOT be reloaded until getCertificateIdentities() is called
	 * again.
	 *
	 */
	public void clearCache() {
		// The maps keep their entries, so the next online load updates existing SsaCertificate
		// objects in place rather than recreating them.
		invalidateInternalCache();
	}

	/**
	 * Reload the certificate cache stored internally by the IdentityStore. Reloaded
	 * certificates will be accessible by the getCertificateIdentities() method
	 *
	 */
	public void reloadCertificateIdentities() {
		// With the flag forced false, the following call reloads from the service, or from the
		// persisted cache when the service is unavailable.
		invalidateInternalCache();
		getCertificateIdentities();
	}

	@Override
	public IdentityStoreFactory.IdentityStoreType getIdentityStoreType() {
		return IdentityStoreFactory.IdentityStoreType.SSA;
	}
	
	@Override
	public List<Certificate> getCertificateIdentities() throws RuntimeException {
		// Example: a first call with the service up loads and sets the flag; a second call returns
		// the same list without contacting the service until clearCache or
		// reloadCertificateIdentities.
		if (!allCertificatesLoaded) {
			if (ssaService.isServiceAvailable()) {
				loadFullSsaCertificates();
				// The cast holds because only SsaCertificate objects are ever added to the list.
				ssaCacheService.persistCache(allSsaCertificateIdentities.stream().map(c -> ((SsaCertificate) c)).collect(Collectors.toList()));
			} else {
				clearInternalCache();
				// Cached certificates keep the cache's order, are not sorted here and get no
				// credential entry.
				ssaCacheService.loadCache().forEach(ssaCertificate -> {
					allSsaCertificateIdentities.add(ssaCertificate);
					ssaCertificatesByCredentialId.put(ssaCertificate.getCredentialId(), ssaCertificate);
					ssaCertificatesByUri.put(ssaCertificate.getLocation().toString(), ssaCertificate);
				});
			}
		}
		return allSsaCertificateIdentities;
	}

	protected void loadFullSsaCertificates() {
		List<String> credentialIds = ssaService.getCredentialIds();
		// ssaCredentialsById itself is never pruned here, so a removed id keeps its credential
		// entry.
		List<String> credentialIdsToRemove = ssaCertificatesByCredentialId.keySet().stream().filter(s -> !credentialIds.contains(s)).collect(Collectors.toList());
		credentialIdsToRemove.forEach(credentialId -> {
			SsaCertificate removedCertificate = ssaCertificatesByCredentialId.remove(credentialId);
			if(removedCertificate != null) {
				ssaCertificatesByUri.remove(removedCertificate.getLocation().toString());
				allSsaCertificateIdentities.remove(removedCertificate);
			}
		});
		// Existing certificates are updated in place and new ones appended, so the list is
		// unsorted until the next step.
		credentialIds.forEach(this::loadCredentialInfo);
		allSsaCertificateIdentities.sort(certificateComparator);
		allCertificatesLoaded = true;
	}

	protected void loadCredentialInfo(String credentialId) {
		// An empty Optional or a disabled credential changes nothing, so a certificate already
		// held for that id keeps its previous data.
		Optional<SsaCredential> optionalSsaCredential = ssaService.getCredentialInfo(credentialId);
		optionalSsaCredential.ifPresent(ssaCredential -> {
			logger.info("Processing credential {} (enabled={})", ssaCredential.getCredentialId(), ssaCredential.isEnabled());
			if (ssaCredential.isEnabled()) {
				ssaCredentialsById.put(ssaCredential.getCredentialId(), ssaCredential);
				List<X509CertificateHolder> chainX509CertificateHolders = extractChainX509Certificates(ssaCredential);
				// A credential whose certificate strings all fail parsing or authorization gives
				// an empty chain and no certificate.
				if (chainX509CertificateHolders != null && chainX509CertificateHolders.size() > 0) {
					// Index 0 is the user certificate because extractChainX509Certificates puts
					// digital-signature certificates at the front.
					X509CertificateHolder userX509CertificateHolder = chainX509CertificateHolders.get(0);
					try {
						// Updating the existing object keeps the list and location map pointing at
						// fresh data; the location key itself is not recomputed.
						SsaCertificate ssaCertificate = ssaCertificatesByCredentialId.get(credentialId);
						if (ssaCertificate == null) {
							// A URISyntaxException from this constructor is caught below and skips
							// only this credential.
							ssaCertificate = new SsaCertificate(userX509CertificateHolder.getName(), ssaCredential, chainX509CertificateHolders);
							allSsaCertificateIdentities.add(ssaCertificate);
							ssaCertificatesByCredentialId.put(ssaCredential.getCredentialId(), ssaCertificate);
							ssaCertificatesByUri.put(ssaCertificate.getLocation().toString(), ssaCertificate);
						} else {
							ssaCertificate.setSsaCredential(ssaCredential);
							ssaCertificate.setChainX509CertificateHolders(chainX509CertificateHolders);
						}
					} catch (URISyntaxException e) {
						logger.warn("Unable to build Certificate from X509CertificateHolder", e);
					}
				}
			}
		});
	}

	/**
	 * Parses each certificate string into a holder, keeping only those the license manager
	 * authorizes. Example: strings [CA, user] give [user, CA]. A parse or license manager error
	 * ends the loop and returns the holders built so far.
	 */
	private List<X509CertificateHolder> extractChainX509Certificates(SsaCredential ssaCredential) {
		List<X509CertificateHolder> x509CertificateHolders = new LinkedList<>();
		List<String> credentialCertificates = ssaCredential.getCertificates();
		X509Certificate x509Certificate = null;
		if (credentialCertificates != null && credentialCertificates.size() > 0) {
			try {
				for (String credentialCertificate : credentialCertificates) {
					X509CertificateHolder x509CertificateHolder = null;
					if (StringUtils.isNotEmpty(credentialCertificate)) {
						x509Certificate = new iaik.x509.X509Certificate(credentialCertificate.getBytes());
					}
					if (x509Certificate != null && LicenseManager.INSTANCE.isAnAuthorizedCertificate(x509Certificate)) {
						x509CertificateHolder = new X509CertificateHolder(x509Certificate);
						// Put user certificate first
						if (CertificateUtils.isDigitalSignatureCertificate(x509Certificate))
							x509CertificateHolders.add(0, x509CertificateHolder);
						else // Other certificates go last
							x509CertificateHolders.add(x509CertificateHolder);
					} else {
                        logger.warn("Unauthorized certificate: {}", x509Certificate != null ? x509Certificate.getSubjectDN().getName() : null);
					}
				}
			} catch (CertificateException e) {
				logger.error("Cannot parse the SSA certificate.", e);
			} catch (APIInitializationException e) {
				logger.error("Cannot get instance of License Manager.", e);
			}
		}
		return x509CertificateHolders;
	}

	/**
	 * Orders by location string with IntuitiveStringComparator, creating a fresh comparator for
	 * each comparison.
	 */
	private static final Comparator<Certificate> certificateComparator = new Comparator<Certificate>() {
		@Override
		public int compare(Certificate o1, Certificate o2) {
			final IntuitiveStringComparator comparator = new IntuitiveStringComparator();
			return comparator.compare(o1.getLocation().toString(), o2.getLocation().toString());
		}
	};
}
