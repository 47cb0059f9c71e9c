package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Platform ACL (Access Control List).
 *
 * It contains information about the certificates supported by the platform and
 * the features allowed (includes expired date)
 *
 * ACL start as allowed by default. Platform should explicitly disallow
 * certificates using OIDs.
 *
 * Features can be blacklisted and whitelisted at the same time where blacklist
 * always wins.
 *
 * Information on the signing certificate used to provide the list of the
 * authorized issuer is also exposed
 */
public abstract class PlatformACL extends ACL {

	/**
	 * The platform ACL expires date. Once expired, the ACL won't allow any use of
	 * the platform
	 */
	private Date expirationDate;

	/**
	 * The platform product name this ACL is related to
	 */
	private String product;

	/**
	 * The version of the platform product this ACL is related to
	 */
	private String version;

	/**
	 * A list of OIDs not to support by the platform
	 */
	private final Set<String> blackListedOIDs = new HashSet<String>();;

	/**
	 * A list of OIDs supported by the platform
	 */
	private final Set<String> whiteListedOIDs = new HashSet<String>();;

	/**
	 * A list of features not to support by the Platform
	 */
	private final Set<Feature> blackListedFeatures = new HashSet<Feature>();

	/**
	 * A list of features supported by the Platform
	 */
	private final Set<Feature> whiteListedFeatures = new HashSet<Feature>();;

	/**
	 * Signing certificate authorized issuers information
	 */
	private final Map<String, IssuerData> zenritiaIssuersByThumbprint = new HashMap<String, IssuerData>();

	/**
	 * A list of allowed origins from which the API can be called by user agent
	 */
	private final Set<String> allowedOrigins = new HashSet<String>();

	/**
	 * The timestamp of the ACL
	 */
	private Date timestamp;

	/**
	 * @return true if the ACL expired, false otherwise.
	 */
	public boolean hasExpired() {
		// A null expiration date means the ACL never expires. The check compares against the
		// current time on every call, so an ACL can become expired while cached.
		return expirationDate != null && expirationDate.before(new Date(System.currentTimeMillis()));
	}

	/**
	 * Indicates if a certificate is accepted in the platform
	 *
	 * @param aCertificate
	 *            the certificate to check
	 * @return returns true if the certificate is authorized, false otherwise
	 */
	@Override
	protected boolean isAuthorized(X509Certificate aCertificate) {
		// Expiry is checked first, so an expired ACL rejects every certificate whatever its OIDs.
		// Blacklist is checked before whitelist so a certificate carrying both a blacklisted and a
		// whitelisted OID is refused.
		return !hasExpired() && !isBlackListed(aCertificate) && isWhiteListed(aCertificate);
	}

	/**
	 * Add a certificate extension OID that the platform cannot support (blacklist)
	 *
	 * @param anOID
	 *            an OID a platform does not support
	 */
	protected final void addBlackListedOID(String anOID) {
		this.blackListedOIDs.add(anOID);
	}

	/**
	 * Add a certificate extension OID that the platform must support (whitelist)
	 *
	 * @param anOID
	 *            an OID a platform support
	 */
	protected final void addWhiteListedOID(String anOID) {
		this.whiteListedOIDs.add(anOID);
	}

	/**
	 * Add a consigno features that the platform cannot support (blacklist)
	 *
	 * @param aFeature
	 *            the feature to blacklist
	 */
	protected final void addBlackListedFeature(Feature aFeature) {
		this.blackListedFeatures.add(aFeature);
	}

	/**
	 * Add a consigno features that the platform can support (whitelist)
	 *
	 * @param aFeature
	 *            the feature to whitelist
	 */
	protected final void addWhiteListedFeature(Feature aFeature) {
		this.whiteListedFeatures.add(aFeature);
	}

	/**
	 * Set the expiration date of the ACL
	 *
	 * @param anExpirationDate
	 *            the date as expiration date of the ACL
	 */
	protected final void setExpirationDate(Date anExpirationDate) {
		this.expirationDate = anExpirationDate;
	}

	/**
	 * Set the platform license key
	 *
	 * @param aLicenseKey
	 *            the platform license key
	 * @throws APIInitializationException
	 */
	@Override
	public final void setKey(String aLicenseKey) throws APIInitializationException {
		// Null, empty and whitespace-only keys are all rejected here before the parent ever stores
		// them.
		if (StringUtils.isBlank(aLicenseKey)) {
			throw new APIInitializationException(ApiInitializationError.LICENSE_KEY_NOT_PROVIDED, "The license key " + aLicenseKey + " cannot be found.");
		}
		super.setKey(aLicenseKey);
	}

	/**
	 * Indicates if a certificate is in the blacklist or not
	 *
	 * @param aCertificate
	 *            the certificate to check
	 * @return returns true if the certificate is blacklisted, false otherwise
	 */
	private boolean isBlackListed(X509Certificate aCertificate) {
		// An empty blacklist blocks nothing, so the certificate extensions are not read at all.
		if (blackListedOIDs.isEmpty()) {
			return false;
		}

		// Both critical and non-critical extension OIDs count. Either getter may return null when
		// the certificate has no extensions of that kind, and addAll would then throw.
		Set<String> criticalExtensionOIDs = aCertificate.getCriticalExtensionOIDs();
		Set<String> nonCriticalExtensionOIDs = aCertificate.getNonCriticalExtensionOIDs();

		Set<String> certificateOIDs = new HashSet<String>();
		certificateOIDs.addAll(criticalExtensionOIDs);
		certificateOIDs.addAll(nonCriticalExtensionOIDs);

		// One match is enough: a certificate is blacklisted if any of its extension OIDs is in the
		// blacklist.
		return isBlackListed(certificateOIDs);
	}

	/**
	 * Indicated if a list of OID is in the blacklist or not
	 *
	 * @param aCertificateOIDs
	 *            an OIDs list to check
	 * @return true if the OID string is blacklisted, false otherwise
	 */
	boolean isBlackListed(Set<String> aCertificateOIDs) {
		for (String oid : aCertificateOIDs) {
			if (blackListedOIDs.contains(oid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicates is certificate is in the whitelist
	 *
	 * @param aCertificate
	 *            the certificate to check
	 * @return true if the certificate is whitelisted, false otherwise
	 */
	private boolean isWhiteListed(X509Certificate aCertificate) {
		// An empty whitelist allows every certificate, matching the allowed-by-default rule of the
		// class.
		if (whiteListedOIDs.isEmpty()) {
			return true;
		}

		Set<String> criticalExtensionOIDs = aCertificate.getCriticalExtensionOIDs();
		Set<String> nonCriticalExtensionOIDs = aCertificate.getNonCriticalExtensionOIDs();

		Set<String> certificateOIDs = new HashSet<String>();
		certificateOIDs.addAll(criticalExtensionOIDs);
		certificateOIDs.addAll(nonCriticalExtensionOIDs);

		// One match is enough: a certificate with at least one whitelisted OID passes, even if its
		// other OIDs are not listed.
		return isWhiteListed(certificateOIDs);
	}

	/**
	 * Indicates is any certificate OID in the list is whitelisted
	 *
	 * @param aCertificateOIDs
	 *            an OID list to check
	 * @return true if at least one OID is whitelisted, false otherwise meaning non
	 *         of the OID in the list is whitelisted
	 */
	boolean isWhiteListed(Set<String> aCertificateOIDs) {
		for (String oid : aCertificateOIDs) {
			if (whiteListedOIDs.contains(oid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verify if a feature is allowed by the platform
	 *
	 * @param aFeature
	 *            the feature to check
	 * @return true if the feature is allowed by the platform, false otherwise
	 */
	public boolean isAnAllowedFeature(Feature aFeature) {
		// With both lists empty every feature is allowed. A feature in both lists is refused
		// because the blacklist is checked first. With only a whitelist, any feature not in it is
		// refused.
		if (blackListedFeatures.isEmpty() && whiteListedFeatures.isEmpty()) { // blacklist and whitelist empty, all
																				// authorized
			return true;
		}

		if (!blackListedFeatures.isEmpty() && blackListedFeatures.contains(aFeature)) {
			return false;
		}

		if (!whiteListedFeatures.isEmpty() && !whiteListedFeatures.contains(aFeature)) {
			return false;
		}

		return true;
	}

	/**
	 * Set the signing certificate issuer data information
	 *
	 * @param aIssuerData
	 *            the data to authorize for signing certificates issuers
	 */
	protected final void addZenritiaIssuer(IssuerData aIssuerData) {
		// Issuers are keyed by thumbprint, so adding a second issuer with the same thumbprint
		// replaces the first.
		zenritiaIssuersByThumbprint.put(aIssuerData.getThumbprint(), aIssuerData);
	}

	/**
	 * @return the set of authorized issuers certificates thumbprint
	 */
	public Set<String> getZenritiaIssuersThumbprints() {
		// This returns the live key view of the map, not a copy. Removing from it also removes the
		// issuer data.
		return zenritiaIssuersByThumbprint.keySet();
	}

	/**
	 * Get the {@link IssuerData} information for the issuer certificate thumbprint
	 *
	 * @param aThumbprint
	 *            the authorized issuer thumbprint
	 * @return the {@link IssuerData} information for a thumbprint
	 */
	public final IssuerData getIssuerData(String aThumbprint) {
		return zenritiaIssuersByThumbprint.get(aThumbprint);
	}

	/**
	 * Add an allowed origin for calling consigno API from user agents
	 *
	 * @param anOrigin
	 *            the origin to be added
	 */
	protected final void addAllowedOrigin(String anOrigin) {
		this.allowedOrigins.add(anOrigin);
	}

	/**
	 * @return the origins that are allowed to call consigno API from user agents
	 *         (browsers)
	 */
	public Set<String> getAllowedOrigins() {
		// A copy is returned so callers cannot change the allowed origins of this ACL.
		return new HashSet<String>(allowedOrigins);
	}

	/**
	 * @return a stringified object
	 */
	@Override
	public String toString() {
		return "PlatformACL [key=" + getKey() + ", expirationDate=" + expirationDate + ", blackListedOIDs=" + blackListedOIDs + ", whiteListedOIDs=" + whiteListedOIDs + "]";
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

}
