/*
 * Holds the shared ACL machinery: an integrity checker, an online provider and separate cache
 * loaders for the platform ACL and the issuer ACL. The authorization queries read only through the
 * cache loaders, never the online provider. Subclasses build validateACLs from the protected
 * helpers: read the cache, fetch online, check integrity, store. Fetch helpers delete the cache
 * entry when the online source reports ACL_EXPIRED.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.security.cert.X509Certificate;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseACLStrategy implements IACLStrategy {

	private static final Logger logger = LoggerFactory.getLogger(BaseACLStrategy.class);

	protected ACLIntegrityCheckProvider aclIntegrityCheckProvider;
	protected ACLProvider onlineAclProvider;
	protected ACLCacheLoader issuerAclCacheLoader;
	protected ACLCacheLoader platformAclCacheLoader;

	/**
	 * These are defaults; the fields are protected, so subclasses may swap them.
	 */
	public BaseACLStrategy() {
		aclIntegrityCheckProvider = new EncryptedACLIntegrityCheckProvider();
		onlineAclProvider = new OnlineACLProvider();
		issuerAclCacheLoader = new IssuerACLCacheLoader();
		platformAclCacheLoader = new PlatformACLCacheLoader();
	}

	@Override
	public boolean isAnAuthorizedCertificate(X509Certificate aCertificate, String aLicenseKey) throws APIInitializationException {
		ACL platformACL = platformAclCacheLoader.get(aLicenseKey);
		// When any issuer is allowed, only the platform ACL decides. Otherwise both ACLs must
		// authorize the certificate: an issuer yes with a platform no returns false.
		if (platformACL.allowAnyIssuer()) {
			return platformACL.isAuthorized(aCertificate);
		}
		ACL issuerACL = issuerAclCacheLoader.get(IssuerACL.KEY);
		return issuerACL.isAuthorized(aCertificate) && platformACL.isAuthorized(aCertificate);
	}

	@Override
	public boolean isAnAllowedFeature(Feature aFeature, String aLicenseKey) throws APIInitializationException {
		// The cast expects the platform cache to hold a PlatformACL; any other type throws
		// ClassCastException.
		PlatformACL platformACL = (PlatformACL) platformAclCacheLoader.get(aLicenseKey);
		return platformACL.isAnAllowedFeature(aFeature);
	}

	@Override
	public abstract void validateACLs(String aLicenseKey) throws APIInitializationException;

	@Override
	public boolean validateACLsAccess(String aLicenseKey) throws APIInitializationException {
		try {
			getPlatformACLOnline(aLicenseKey);
			getIssuerACLOnline(aLicenseKey);
		} catch (APIInitializationException e) {
			logger.error("An error has occured while attempting to get ACLs for license key: " + aLicenseKey, e);
			throw e;
		}

		return true;
	}

	protected ACL getPlatformACLFromLocalCache(final String aLicenseKey) throws APIInitializationException {
		ACL localCacheAcl = platformAclCacheLoader.get(aLicenseKey);
		return localCacheAcl;
	}

	protected ACL getIssuerACLFromLocalCache() {
		// Try-catch because we don't want the APIInitializationException to be thrown
		ACL localCacheAcl;
		try {
			localCacheAcl = issuerAclCacheLoader.get(IssuerACL.KEY);
		} catch (APIInitializationException e) {

			// ACL_NOT_FOUND is the normal empty-cache case and is not logged; every error still
			// yields null.
			if (!e.getError().equals(ApiInitializationError.ACL_NOT_FOUND)) {
				logger.error("An error has occured while attempting to get issuer ACL from local cache", e);
			}
			return null;
		}
		return localCacheAcl;
	}

	protected ACL getPlatformACLOnline(final String aLicenseKey) throws APIInitializationException {
		try {
			ACL acl = onlineAclProvider.getPlatformACL(aLicenseKey);
			return acl;

		} catch (APIInitializationException e) {
			// On ACL_EXPIRED the cached platform entry for this key is removed before the
			// exception is rethrown.
			if (e.getError().equals(ApiInitializationError.ACL_EXPIRED)) {
				platformAclCacheLoader.delete(aLicenseKey);
			}
			throw e;
		}
	}

	protected ACL getIssuerACLOnline(final String aLicenseKey) {
		// Try-catch because we don't want the APIInitializationException to be thrown
		ACL acl;
		try {
			acl = onlineAclProvider.getIssuerACL(aLicenseKey);
			return acl;

		} catch (APIInitializationException e) {
			// Any error returns null; ACL_EXPIRED also deletes the issuer cache entry stored under
			// the license key.
			if (e.getError().equals(ApiInitializationError.ACL_EXPIRED)) {
				issuerAclCacheLoader.delete(aLicenseKey);
			}
			return null;
		}
	}

	/**
	 * Turns an integrity exception into a result carrying its error code, so callers can compare
	 * codes without try/catch.
	 */
	protected ACLValidityResult getACLValidityResult(ACL anACL) {
		try {
			aclIntegrityCheckProvider.checkIntegrity(anACL);
		} catch (APIInitializationException e) {
			logger.error("An error has occured while attempting to validate ACL", e);
			return new ACLValidityResult(false, e.getError());
		}

		return new ACLValidityResult(true);
	}

	/**
	 * A failed store is only logged; validation still succeeds, but the ACL stays uncached.
	 */
	protected void storePlatformACLInLocalCache(ACL anACL) {
		try {
			platformAclCacheLoader.store(anACL);
		} catch (APIInitializationException e) {
			logger.error("An error has occured while attempting to store ACL", e);
		}
	}

	protected void storeIssuerACLInLocalCache(ACL anACL) {
		try {
			issuerAclCacheLoader.store(anACL);
		} catch (APIInitializationException e) {
			logger.error("An error has occured while attempting to store ACL", e);
		}
	}

	@Override
	public Set<X509Certificate> getTrustedCAs() throws APIInitializationException {
		// Trusted CAs come from the cached issuer ACL under the fixed IssuerACL.KEY; the cast
		// expects an IssuerACL.
		IssuerACL issuerACL = (IssuerACL) issuerAclCacheLoader.get(IssuerACL.KEY);
		return issuerACL.getTrustedCAs();
	}
}
