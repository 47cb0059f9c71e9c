package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.security.Security;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager in charge of ACL loading & management.
 * This class can be initialized using {@link LicenseManager#init(String)}.
 */
public enum LicenseManager {

	/**
	 * Single process-wide holder of the license key. init stores the key before validating, so the
	 * key stays set even when validation throws.
	 */
	INSTANCE;

	/**
	 * The static block below registers Bouncy Castle, which issuer path validation looks up by the
	 * name BC.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class);

	static {
		// Register the Bouncy Castle security provider
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Key used for platform validation
	 */
	private String licenseKey;

	/**
	 * Retrieves and stores the ACL associated to the key referenced by {@code aLicenseKey} and subsequently validate that the ACL
	 * satisfies the SDK expectation.
	 * <p>
	 * The method must be called with valid inputs when initializing the SDK.
	 * 
	 * @param aLicenseKey
	 *            provided license key
	 * @throws APIInitializationException
	 *             if the license key is blank or the ACL validation fails
	 */
	public void init(String aLicenseKey) throws APIInitializationException {
		// Null, empty and whitespace-only keys are all rejected here.
		if (StringUtils.isBlank(aLicenseKey)) {
			throw new APIInitializationException(ApiInitializationError.LICENSE_KEY_NOT_PROVIDED);
		}

		LOGGER.info("Initializing LicenseManager using license key {}", aLicenseKey);
		this.licenseKey = aLicenseKey;
		validateACLs(this.licenseKey);
	}

	/**
	 * Checks whether the specified certificate is part of the ACL or not.
	 * 
	 * @param aCertificate
	 *            {@code X509Certificate} representing a particular user signing certificate (leaf).
	 * @return {@code true} if the required signing certificate is part of the ACL, {@code false} otherwise.
	 * @throws APIInitializationException
	 *             if there are any error retrieving a given ACL
	 */
	public boolean isAnAuthorizedCertificate(final X509Certificate aCertificate) throws APIInitializationException {
	    // The strategy receives the key stored by init, which is null if init never ran.
	    ApiInitializer.INSTANCE.verify();
		return ApiConfiguration.INSTANCE.getAclStrategy().isAnAuthorizedCertificate(aCertificate, licenseKey);
	}

	/**
	 * Checks whether the specified feature is part of the ACL or not.
	 *
	 * @param aFeature
	 *            {@code Feature}
	 * @return {@code true} if the required feature is part of the ACL, {@code false} otherwise.
	 * @throws APIInitializationException
	 *             if there are any error retrieving a given ACL
	 */
	public boolean isAllowedFeature(final Feature aFeature) throws APIInitializationException {
	    ApiInitializer.INSTANCE.verify();
	    return ApiConfiguration.INSTANCE.getAclStrategy().isAnAllowedFeature(aFeature, licenseKey);
	}

	/**
	 * Which checks run, and whether the local cache is consulted, depends on the strategy set in
	 * ApiConfiguration.
	 */
	private void validateACLs(String aLicenseKey) throws APIInitializationException {
		ApiConfiguration.INSTANCE.getAclStrategy().validateACLs(aLicenseKey);
	}

	/**
	 * Returns the key used to uniquely identify the platform
	 *
	 * @return Platform license key
	 */
	public String getLicenseKey() {
		return licenseKey;
	}
}
