package com.zenritia.consigno.api.acl;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static access to the ACL settings read from the INI configuration.
 */
public class Settings {

	private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

	public static final String INI_FILE_LOCATION_PARAM = "CSA_CONSIGNO_API_INI";

	public static final String INI_NAME = "/acl.ini";

	private static final String ACL_SERVICE_URL = "acl_service_url";

	private static final String ACL_SIGNATURE_PERIOD_OF_VALIDITY = "acl_signature_period_of_validity";

	private static final String STATS_SERVICE_URL = "stats_service_url";

	private static String aclServiceUrl;

	private static int aclSignaturePeriodOfValidity;

	private static String statsServiceUrl;

	private static boolean initialized = false;

	private Settings() {

	}

	private static HierarchicalINIConfiguration conf = new HierarchicalINIConfiguration();

	static {
		try {
			// Try to get file from env var or system property
			File ini = null;

			// The environment variable takes priority over the system property of the same name.
			String iniPath = System.getenv(INI_FILE_LOCATION_PARAM);
			if (iniPath != null) {
				ini = new File(iniPath);
			} else {
				iniPath = System.getProperty(INI_FILE_LOCATION_PARAM);
				if (iniPath != null) {
					ini = new File(iniPath);
				}
			}

			// Loading INI, falling back to the bundled resource
			if (ini != null && ini.exists()) {
				conf.load(ini);
			} else {
				conf.load(Settings.class.getResourceAsStream(INI_NAME));
			}
			// This is set after loading, so any later lookup of a key absent from the INI throws
			// instead of returning null.
			conf.setThrowExceptionOnMissing(true);
		} catch (ConfigurationException e) {
			// A configuration that cannot load makes class initialization fail, so every later use
			// of Settings fails too.
			throw new IllegalStateException(e);
		}
	}

	private static String getString(String aKey) {
		return conf.getString(aKey);
	}

	/**
	 * Get the URL for the consigno ACL retrieval service
	 *
	 * @param aKey License key
	 * @return an URL used to retrieve ACL from the consigno ACL service
	 */
	public static String getAclServiceUrl(String aKey) {
		if (!initialized) {
			init();
		}
		return aclServiceUrl + "/" + aKey;
	}

	/**
	 * Get the URL for the consigno stats service
	 *
	 * @param aKey
	 *            License key
	 * @return an URL used to reach the consigno stats service
	 */
	public static String getStatsServiceUrl(String aKey) {
		if (!initialized) {
			init();
		}
		return statsServiceUrl + "/" + aKey;
	}

	public static int getAclSignaturePeriodOfValidity() {
		if (!initialized) {
			init();
		}
		return aclSignaturePeriodOfValidity;
	}

	private static void init() {
		aclServiceUrl = getString(ACL_SERVICE_URL);
		// The value must parse as an int, or NumberFormatException is thrown and initialized stays
		// false.
		aclSignaturePeriodOfValidity = Integer.parseInt(getString(ACL_SIGNATURE_PERIOD_OF_VALIDITY));
		statsServiceUrl = getString(STATS_SERVICE_URL);
		initialized = true;
		LOGGER.info("Using Acl url " + aclServiceUrl);
		LOGGER.info("Using Stats url " + statsServiceUrl);
	}

}
