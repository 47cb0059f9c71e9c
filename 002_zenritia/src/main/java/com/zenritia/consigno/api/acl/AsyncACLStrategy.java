/*
 * Validates a license key's platform ACL and then its issuer ACL. A cached copy that passes the
 * integrity check is accepted at once, and a fresh copy is downloaded in the background on a
 * two-thread pool. If the cached copy is missing or invalid, the ACL is fetched online while the
 * caller waits, cached on success, and otherwise an APIInitializationException with the most
 * telling error code is thrown. The pool stays alive until destroy() shuts it down.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncACLStrategy extends BaseACLStrategy {

	private static final Logger logger = LoggerFactory.getLogger(AsyncACLStrategy.class);

	private final ExecutorService executorService;

	public AsyncACLStrategy() {
		// The pool has two threads, so further refresh jobs wait in its queue until a thread frees
		// up.
		executorService = Executors.newFixedThreadPool(2);
	}

	@Override
	public void validateACLs(final String aLicenseKey) throws APIInitializationException {
		// The platform check runs first; if it throws, the issuer check is never reached.
		validatePlatformACL(aLicenseKey);
		logger.info("Platform ACL check OK");

		validateIssuerACL(aLicenseKey);
		logger.info("Issuer ACL check OK");
	}

	/**
	 * cacheResult keeps the reason the cached copy was rejected, so that an online failure can
	 * still report that reason.
	 */
	private void validatePlatformACL(final String aLicenseKey) throws APIInitializationException {
		ACL localCacheAcl = null;
		ACLValidityResult cacheResult = null;
		ACLValidityResult onlineResult = null;

		try {
			localCacheAcl = getPlatformACLFromLocalCache(aLicenseKey);
		} catch (APIInitializationException e) {
			logger.warn("Could not read Platform ACL from local cache: " + e.getMessage());
			// localCacheAcl stays null here, which sends control to the online branch.
			cacheResult = new ACLValidityResult(false, e.getError());
		}

		// The assignment inside the condition runs only when a cached ACL exists. A valid cached
		// copy lets the method return without waiting for the refresh job.
		if (localCacheAcl != null && (cacheResult = getACLValidityResult(localCacheAcl)).isValid()) {
			// The refresh result only reaches the cache later; its failures are logged and never
			// reach this caller.
			executorService.execute(new DownloadPlatformACLJob(aLicenseKey));

		} else { // No ACL in local cache or invalid ACL
			ACL onlineAcl = null;
			try {
				onlineAcl = getPlatformACLOnline(aLicenseKey);
			} catch (APIInitializationException e) {
				onlineResult = new ACLValidityResult(false, e.getError());
			}

			// onlineResult stays null when the online fetch returned null without throwing.
			if (onlineAcl != null && (onlineResult = getACLValidityResult(onlineAcl)).isValid()) {
				// Store in local cache
				storePlatformACLInLocalCache(onlineAcl);

			} else {
				// In that case, don't use the local cache even if old
				ApiInitializationError error = null;
				if (onlineResult != null) {
					error = onlineResult.getError();
				}
				// The online error takes priority unless it is absent or ACL_NOT_FOUND. In that
				// case the cache error is used. Example: the cache gives ACL_EXPIRED and online
				// gives ACL_NOT_FOUND, so ACL_EXPIRED is thrown.
				if ((error == null || error.equals(ApiInitializationError.ACL_NOT_FOUND)) && cacheResult != null) {
					error = cacheResult.getError();
				}
				if (error != null) {
					throw new APIInitializationException(error);
				}
				// This is reached when no error code was recorded, for example a null online ACL
				// together with a null cache read.
				throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR);
			}
		}

	}

	/**
	 * The issuer helpers swallow their exceptions and return null, so every failure on this path
	 * becomes ACL_SERVICE_ERROR.
	 */
	private void validateIssuerACL(final String aLicenseKey) throws APIInitializationException {
		// Try to read in local cache
		ACL localCacheAcl = getIssuerACLFromLocalCache();

		if (localCacheAcl != null && getACLValidityResult(localCacheAcl).isValid()) {
			executorService.execute(new DownloadIssuerACLJob(aLicenseKey));
		} else { // ACL not in local cache or invalid ACL
			ACL onlineAcl = getIssuerACLOnline(aLicenseKey);

			if (onlineAcl != null && getACLValidityResult(onlineAcl).isValid()) {
				// Store in local cache
				storeIssuerACLInLocalCache(onlineAcl);

			} else {
				throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR);
			}
		}
	}

	/**
	 * The job fetches the ACL, checks its integrity and stores it, in that order. A failed check
	 * skips the store and leaves the old cached copy in place. Being an inner class, it uses the
	 * outer strategy's providers.
	 */
	private class DownloadPlatformACLJob implements Runnable {

		private final String licenseKey;

		public DownloadPlatformACLJob(final String aLicenseKey) {
			licenseKey = aLicenseKey;
		}

		@Override
		public void run() {
			try {
				ACL acl = onlineAclProvider.getPlatformACL(licenseKey);
				aclIntegrityCheckProvider.checkIntegrity(acl);
				platformAclCacheLoader.store(acl);

			} catch (APIInitializationException e) {
				// Only the license key is logged; the exception itself is dropped.
				logger.error("An error has occured while attempting to get Platform ACL for license key: " + licenseKey);
			}
		}
	}

	/**
	 * Same sequence as the platform job, but the result goes to the issuer cache loader.
	 */
	private class DownloadIssuerACLJob implements Runnable {

		private final String licenseKey;

		public DownloadIssuerACLJob(final String aLicenseKey) {
			licenseKey = aLicenseKey;
		}

		@Override
		public void run() {
			try {
				ACL acl = onlineAclProvider.getIssuerACL(licenseKey);
				aclIntegrityCheckProvider.checkIntegrity(acl);
				issuerAclCacheLoader.store(acl);

			} catch (APIInitializationException e) {
				logger.error("An error has occured while attempting to get Issuer ACL for license key: " + licenseKey);
			}
		}
	}

	@Override
	public void destroy() {
		shutdownExecutorService(executorService);
	}

	/**
	 * shutdownNow interrupts running jobs and returns the queued jobs that never started; their
	 * count is logged. Exceptions are logged, not propagated.
	 */
	private void shutdownExecutorService(final ExecutorService aService) {
		try {
			final List<Runnable> remainingTasks = aService.shutdownNow();
			if (!remainingTasks.isEmpty()) {
				logger.warn("Executor shut down. Remaining tasks: " + remainingTasks.size());
			}
		} catch (final Exception e) {
			logger.warn("An error has occured while attempting to shutdown ExecutorService", e);
		}
	}
}
