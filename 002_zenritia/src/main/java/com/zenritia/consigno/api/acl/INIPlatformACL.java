/*
 * Builds a PlatformACL from an INI stream. load keeps the raw bytes, decodes them (decrypted, or
 * unchanged if plaintext) and parses them into a hierarchical INI configuration. compute then
 * copies the licensing, features, configuration and security values into the parent's setters.
 * allowAnyIssuer reads the parsed configuration on each call, and conf stays null until load runs,
 * so the no-argument constructor needs a later load before that call.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class INIPlatformACL extends PlatformACL {

	private static final Logger logger = LoggerFactory.getLogger(INIPlatformACL.class);

	/**
	 * This static format parses the licensing timestamp, with a literal T between date and time;
	 * the expiration date uses its own day-only format.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
	
	private static final String LICENSING_SECTION = "licensing";
	private static final String FEATURES = "features";
	private static final String LICENSE_KEY = "license";
	private static final String PRODUCT_KEY = "product";
	private static final String VERSION_KEY = "version";
	private static final String EXPIRATION_KEY = "expiration";
	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String BLACK_LISTED_OIDS_KEY = "blackListedOIDs";
	private static final String WHITE_LISTED_OIDS_KEY = "whiteListedOIDs";

	private static final String CONFIGURATION_SECTION = "configuration"; 
	/**
	 * In Commons Configuration keys a doubled dot escapes a literal dot, so this key names one
	 * dotted entry rather than a nested path.
	 */
	private static final String ZENRITIA_ISSUERS_KEY = "zenritia..issuers";
	private static final String WHITE_LISTED_FEATURES = "whiteListedFeatures";
	private static final String BLACK_LISTED_FEATURES = "blackListedFeatures";

	private static final String SECURITY_SECTION = "security";
	private static final String ALLOWED_ORIGINS_KEY = "allowed..origins";
	private static final String ALLOW_ANY_ISSUER_KEY = "allowAnyIssuer";

	private HierarchicalINIConfiguration conf;
	private final IACLDecoder decoder;

	public INIPlatformACL() {		
		this.decoder = new EncryptedACLDecoder();
	}
	
	public INIPlatformACL(final InputStream aPlatformACL) throws Exception{
		this.decoder = new EncryptedACLDecoder();
		load(aPlatformACL);
	}
	
	@Override
	protected void load(final InputStream aPlatformACL) throws Exception {
		// Stored first because the decoder reads the bytes back through getRawACL on this object.
		setRawACL(aPlatformACL);

		InputStream decoded = null;
		try {
			conf = new HierarchicalINIConfiguration();
			// Decode the stream (will be the original one if not encoded)
			decoded = getDecoder().decode(this);
			conf.load(decoded);
		} catch (Exception e) {
			// Any decode or parse failure becomes ACL_COMPROMISED_INTEGRITY without its cause, and
			// compute is not reached.
			throw new APIInitializationException(ApiInitializationError.ACL_COMPROMISED_INTEGRITY);
		} finally {			
			IOUtils.closeQuietly(decoded);
		}

		// compute runs outside the try, so its date and feature parsing errors propagate
		// unchanged.
		compute();
	}

	private IACLDecoder getDecoder() {
		return decoder;
	}

	private void compute() throws Exception {
		SubnodeConfiguration licensingSection = conf.getSection(LICENSING_SECTION);
		SubnodeConfiguration featuresSection = conf.getSection(FEATURES);

		// Read licensing section and set licensing related info.
		setKey(licensingSection.getString(LICENSE_KEY));

		// Expiration
		String expirationDateString = licensingSection.getString(EXPIRATION_KEY);

		// A blank or absent expiration leaves the date unset; a value that is not in yyyyMMdd form
		// throws ParseException out of load.
		if (StringUtils.isNotBlank(expirationDateString)) {
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

			setExpirationDate(dateFormat.parse(expirationDateString));
		}

		@SuppressWarnings("unchecked")
		List<Object> blackListedOIDsOjects = (List<Object>)licensingSection.getList(BLACK_LISTED_OIDS_KEY);
		if (blackListedOIDsOjects != null && !blackListedOIDsOjects.isEmpty()) {
			final Iterator<?> i = blackListedOIDsOjects.iterator();
			while (i.hasNext()) {
				final String blackListedOID = (String) i.next();
				addBlackListedOID(blackListedOID.trim());
			}
		}
		@SuppressWarnings("unchecked")
		List<Object> whiteListedOIDsOjects = (List<Object>)licensingSection.getList(WHITE_LISTED_OIDS_KEY);
		if (whiteListedOIDsOjects != null && !whiteListedOIDsOjects.isEmpty()) {
			final Iterator<?> i = whiteListedOIDsOjects.iterator();
			while (i.hasNext()) {
				final String whiteListedOID = (String) i.next();
				addWhiteListedOID(whiteListedOID.trim());
			}
		}
		@SuppressWarnings("unchecked")
		List<Object> blackListedFeaturesObjects = (List<Object>)featuresSection.getList(BLACK_LISTED_FEATURES);
		if (blackListedFeaturesObjects != null && !blackListedFeaturesObjects.isEmpty()) {
			final Iterator<?> i = blackListedFeaturesObjects.iterator();
			while (i.hasNext()) {
				final String featureString = (String)i.next();
				if (StringUtils.isNotBlank(featureString)) {
					// valueOf is exact and case-sensitive: an unknown name throws
					// IllegalArgumentException and aborts load. Blank entries are skipped.
					Feature blackListedFeature = Feature.valueOf(featureString.trim());
					addBlackListedFeature(blackListedFeature);
				}
			}
		}
		@SuppressWarnings("unchecked")
		List<Object> whiteListedFeaturesObjects = (List<Object>)featuresSection.getList(WHITE_LISTED_FEATURES);
		if (whiteListedFeaturesObjects != null && !whiteListedFeaturesObjects.isEmpty()) {
			final Iterator<?> i = whiteListedFeaturesObjects.iterator();
			while (i.hasNext()) {
				final String featureString = (String)i.next();
				if (StringUtils.isNotBlank(featureString)) {
					Feature whiteListedFeature = Feature.valueOf(featureString.trim());
					addWhiteListedFeature(whiteListedFeature);
				}
			}
		}

		String product = licensingSection.getString(PRODUCT_KEY);
		String version = licensingSection.getString(VERSION_KEY);
		// A version is recorded only when a product is present; a version without a product is
		// ignored.
		if (StringUtils.isNotBlank(product)) {
			setProduct(product);

			if (StringUtils.isNotBlank(version)) {
				setVersion(version);
			}
		}
		String timestamp = licensingSection.getString(TIMESTAMP_KEY);
		if (StringUtils.isNotBlank(timestamp)) {
			logger.debug("Found timestamp {}", timestamp);
			// With no timestamp, the parent's timestamp stays unset, and the encrypted integrity
			// provider then treats the license as never expiring.
			setTimestamp(dateFormat.parse(timestamp));
		}

		// Read configuration section
		SubnodeConfiguration configSection = conf.getSection(CONFIGURATION_SECTION);

		@SuppressWarnings("unchecked")
		List<Object> zenritiaIssuersOjects = (List<Object>)configSection.getList(ZENRITIA_ISSUERS_KEY);
		// For each non-blank id, five keys are built from the same prefix, the trimmed id and a
		// suffix. Example: id " x " reads the ...x..thumbprint and ...x..ca..host entries. Missing
		// entries give null fields in IssuerData.
		if (zenritiaIssuersOjects != null && !zenritiaIssuersOjects.isEmpty()) {
			final Iterator<?> i = zenritiaIssuersOjects.iterator();
			while (i.hasNext()) {
				final String id = (String)i.next();
				if (StringUtils.isNotBlank(id)) {
					String thumbprint = configSection.getString("zenritia.." + id.trim() + "..thumbprint");
					String caHost = configSection.getString("zenritia.." + id.trim() + "..ca..host");
					String caPort = configSection.getString("zenritia.." + id.trim() + "..ca..port");
					String directoryHost = configSection.getString("zenritia.." + id.trim() + "..directory..host");
					String directoryPort = configSection.getString("zenritia.." + id.trim() + "..directory..port");

					final IssuerData issuerData = new IssuerData(thumbprint, caHost, caPort, directoryHost, directoryPort);
					addZenritiaIssuer(issuerData);
				}
			}
		}
	
		// Read security section 
		SubnodeConfiguration securitySection = conf.getSection(SECURITY_SECTION);

		@SuppressWarnings("unchecked")
		List<Object> allowedOriginsOjects = (List<Object>)securitySection.getList(ALLOWED_ORIGINS_KEY);
		if (allowedOriginsOjects != null && !allowedOriginsOjects.isEmpty()) {
			final Iterator<?> i = allowedOriginsOjects.iterator();
			while (i.hasNext()) {
				final String origin = (String)i.next();
				if (StringUtils.isNotBlank(origin)) {
					// Unlike the OID lists, origins are added untrimmed.
					addAllowedOrigin(origin);
				}
			}
		}
	}

	@Override
	protected boolean allowAnyIssuer() {

		SubnodeConfiguration configSection = conf.getSection(CONFIGURATION_SECTION);
		// Read from the configuration section, not the security section, and false when the key is
		// absent.
		boolean allowAnyIssuer = configSection.getBoolean(ALLOW_ANY_ISSUER_KEY, false);
		if (allowAnyIssuer) {
			return true;
		}
		// Otherwise
		return false;
	}
}
