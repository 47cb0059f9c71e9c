package com.zenritia.consigno.api;

import com.zenritia.consigno.api.acl.ApiConfiguration;
import com.zenritia.consigno.api.acl.AsyncACLStrategy;
import com.zenritia.consigno.api.acl.IACLStrategy;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.acl.OnlineOnlySyncAclStrategy;
import com.zenritia.consigno.api.acl.PlatformACL;
import com.zenritia.consigno.api.acl.PlatformACLCacheLoader;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;
import com.zenritia.consigno.api.udc.AsyncUdcStrategy;
import com.zenritia.consigno.api.udc.IUdcStrategy;
import com.zenritia.consigno.api.udc.UsageDataService;
import com.zenritia.consigno.api.utils.BypassJarSigningValidator;
import com.zenritia.consigno.api.utils.IJarSigningValidator;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry point of the API Initializer.
 *
 */
public enum ApiInitializer {
    /**
     * The singleton.
     */
    INSTANCE;

    /**
     * Besides naming the API, this string is the repeating XOR mask used by pk().
     */
    private static final String NAME = "--ConsignO API--";
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiInitializer.class);
    /**
     * Not volatile and not synchronized: the two state flags are only reliable when initialization
     * and checks run on the same thread.
     */
    private boolean initialized;
    private boolean isInitializing;
    private String product;
    private String version;
    private String licenseKey;

    static {
        //Security Provider for certificate handling
        Security.addProvider(new BouncyCastleProvider());
    }

    private final IJarSigningValidator codeSigningValidator = new BypassJarSigningValidator();

    /**
     * Verify the initialization state of the API.
     *
     * @throws APIInitializationException
     */
    public final void verify() throws APIInitializationException {
        LOGGER.debug("Verifying API initialization.");
        // Calls made while initialization is running pass verification, so subsystems invoked from
        // inside validateLicense do not fail.
        if (isInitializing) {
            LOGGER.info("API initialization in progress...");
        } else if (!initialized) {
            LOGGER.warn("API not initialized.");
            throw new APIInitializationException(ApiInitializationError.API_NOT_INITIALIZED);
        } else {
            LOGGER.debug("API initialized.");
        }
    }
    
    /**
     * The API needs to be initialized before any API subsystem.
     * @param aLicenseKey the CreationSuite license.
     * @param anEnvironment not used.
     * @param isAsync specify if ACL validation is going to be done asynchronously.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    @Deprecated
    public final void validateLicense(final String aLicenseKey, final Environment anEnvironment, final boolean isAsync)
            throws APIInitializationException {
    	// Only the asynchronous mode remains; passing false throws instead of silently switching
    	// modes.
    	if (!isAsync) {
    		throw new IllegalArgumentException("isAsync must be true, as Sync mode isnt supported anymore. Please use validateLicense(licenseKey) method.");
    	}
    	validateLicense(aLicenseKey);
    }
    
    /**
     * The API needs to be initialized before any API subsystem.
     * @param aLicenseKey the CreationSuite license.
     * @param isAsync specify if ACL validation is going to be done asynchronously.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    @Deprecated
    public final void validateLicense(String aLicenseKey, final boolean isAsync) throws APIInitializationException {
    	if (!isAsync) {
    		throw new IllegalArgumentException("isAsync must be true, as Sync mode isnt supported anymore. Please use validateLicense(licenseKey) method.");
    	}
    	validateLicense(aLicenseKey);
    }
    
    /**
     * The API needs to be initialized before any API subsystem.
     * @param aLicenseKey the CreationSuite license.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    @Deprecated
    public final void validateLicense(final String aLicenseKey) throws APIInitializationException {
    	IACLStrategy aclStrategy = new AsyncACLStrategy();
        IUdcStrategy udcStrategy = new AsyncUdcStrategy();
        validateLicense(aLicenseKey, aclStrategy, udcStrategy);
    }

    /**
     * The API needs to be initialized before any API subsystem.
     * @param aLicenseKey the CreationSuite license.
     * @param aclStrategy specify the acl used validation strategy.
     * @param udcStrategy the UDC validation strategy.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    @Deprecated
    public final void validateLicense(final String aLicenseKey, final IACLStrategy aclStrategy,
            final IUdcStrategy udcStrategy) throws APIInitializationException {
    	// The key is stored before the flag so getLicenseKey already returns it to code running
    	// during initialization.
    	licenseKey = aLicenseKey; //set it before we start initializing
    	isInitializing = true;
    	try {
    		// If any step from here throws, initialized stays false, but the strategies set so far
    		// remain in ApiConfiguration.
    		codeSigningValidator.verify();
            LOGGER.info("Validating license for key {}", aLicenseKey);
            ApiConfiguration.INSTANCE.setAclStrategy(aclStrategy);
            ApiConfiguration.INSTANCE.setUdcStrategy(udcStrategy);
            ApiObjects.INSTANCE.setUsageDataService(new UsageDataService(ApiConfiguration.INSTANCE.getUdcStrategy()));
            LicenseManager.INSTANCE.init(aLicenseKey);
            // Set before the ACL lookup, so the API counts as initialized even if fetching product
            // and version below fails.
            initialized = true;

            PlatformACL acl = (PlatformACL) new PlatformACLCacheLoader().get(LicenseManager.INSTANCE.getLicenseKey());
            product = acl.getProduct();
            version = acl.getVersion();

            // Each successful call adds another shutdown hook; repeated initialization means
            // shutdown runs once per call.
            registerShutdownHooks();  // only activate hook when API has at least started
    	} finally {
    		isInitializing = false;
    	}
    }

    /**
     * The API needs to be initialized before any API subsystem.
     * @param aLicenseKey the CreationSuite license.
     * @param productName the product name.
     * @param productVersion the product version.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    public final void validateLicense(final String aLicenseKey, final String productName,
            final String productVersion) throws APIInitializationException {

        IACLStrategy aclStrategy = new AsyncACLStrategy();
        IUdcStrategy udcStrategy = new AsyncUdcStrategy();
        validateLicense(aLicenseKey, productName, productVersion, aclStrategy, udcStrategy);
    }

    /**
     * The API needs to be initialized before any API subsystem.
     * @param aLicenseKey the CreationSuite license.
     * @param productName the product name.
     * @param productVersion the product version.
     * @param aclStrategy specify the acl used validation strategy.
     * @param udcStrategy the UDC validation strategy.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    public final void validateLicense(final String aLicenseKey, final String productName,
            final String productVersion, final IACLStrategy aclStrategy, final IUdcStrategy udcStrategy) throws APIInitializationException {
    	try {
    		// Same sequence as the deprecated variant, but product and version come from the
    		// caller instead of the ACL lookup.
    		licenseKey = aLicenseKey; //set it before we start initializing
    		isInitializing = true;
    		codeSigningValidator.verify();
            LOGGER.info("Validating license for key {}", aLicenseKey);

            ApiConfiguration.INSTANCE.setAclStrategy(aclStrategy);
            ApiConfiguration.INSTANCE.setUdcStrategy(udcStrategy);

            ApiObjects.INSTANCE.setUsageDataService(new UsageDataService(ApiConfiguration.INSTANCE.getUdcStrategy()));
            LicenseManager.INSTANCE.init(aLicenseKey);
            initialized = true;
            product = productName;
            version = productVersion;
            registerShutdownHooks();
        } finally {
        	isInitializing = false;
        }
    }

    /**
     * Validate a license key with synchronous ACL validation to grant access to API.
     * @param aLicenseKey the CreationSuite license.
     * @return true if the license is allowed, false otherwise.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    public final boolean validateLicenseAccess(final String aLicenseKey)
            throws APIInitializationException {
        // Delegates to whatever ACL strategy was set last; before any validateLicense call this
        // depends on ApiConfiguration's default.
        return ApiConfiguration.INSTANCE.getAclStrategy().validateACLsAccess(aLicenseKey);
    }
    
    /**
     * Refresh the provided license. 
     * @return true if the refresh occurred successfully, false otherwise
     */
    public final boolean refreshLicense() {
    	// Always uses a fresh online-only strategy, independent of the strategy chosen at
    	// initialization.
    	OnlineOnlySyncAclStrategy aclStrategy = new OnlineOnlySyncAclStrategy();
    	String licenseKey = LicenseManager.INSTANCE.getLicenseKey();
    	
    	try {
    		aclStrategy.validateACLs(licenseKey);
    		LOGGER.debug("License " + licenseKey + " have been refreshed successfully!");
    		return true;
		} catch (APIInitializationException e) {
			LOGGER.error("Error while refreshing license " + licenseKey, e);
		}
    	
    	return false;
    }

    /**
     * Clears only the initialized flag; product, version, key and registered hooks are kept.
     */
    final void reset() {
        initialized = false;
    }

    /**
     * Stops the API. Supposed to be called when the application shutdown.
     * @throws com.zenritia.consigno.api.exceptions.APIInitializationException
     */
    public void shutdown() throws APIInitializationException {
        ApiObjects.INSTANCE.stop();
    }

    /**
     * Get initialized product name.
     * @return the String value of the product name.
     */
    public String getProduct() {
        return product;
    }

    /**
     * Get initialized ConsignO API version.
     * @return the String value of the ConsignO API version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * check if ConsignOAPI's initialization is over or not.
     *
     * @return the initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    private void registerShutdownHooks() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                LOGGER.info("Shutdown detected. Uninitializing API...");
                try {
                    shutdown();
                    LOGGER.info("API shutdown completed.");
                } catch (APIInitializationException e) {
                    LOGGER.error("Error occured in uninitialization routine.", e);
                }
            }
        });
    }

    /**
     * Each output byte is the stored byte XORed with NAME at the same position modulo its length;
     * with a 16-byte input and a 15-character NAME, byte 15 reuses mask[0].
     */
    public byte[] pk() {
        // Masked key bytes, unmasked by XOR with NAME
        byte[] maskedKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] key = new byte[16];
        // Uses the platform default charset; NAME is ASCII, so its byte count equals its length
        // and the modulo index stays in range.
        byte[] mask = NAME.getBytes();
        for(int i=0; i<maskedKey.length; i++) {
        	key[i] = (byte)(maskedKey[i] ^ mask[i%NAME.length()]);
        }
        return key;
    }
    
    public String getLicenseKey() {
    	return licenseKey;
    }
}
