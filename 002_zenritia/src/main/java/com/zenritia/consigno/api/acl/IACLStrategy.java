package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * The lookup methods read from the local caches, so validateACLs must have filled them first.
 */
public interface IACLStrategy {

	void validateACLs(String aLicenseKey) throws APIInitializationException;

	/**
	 * @param aLicenseKey
	 * @return
	 * @throws APIInitializationException if there is a problem with the authorization
	 */
	boolean validateACLsAccess(String aLicenseKey) throws APIInitializationException;

	/**
	 * Check if a certificate is authorized
	 * 
	 * @param aCertificate
	 * @param aLicenseKey
	 * @return
	 */
	boolean isAnAuthorizedCertificate(X509Certificate aCertificate, String aLicenseKey) throws APIInitializationException;

	/**
	 * The trusted CAs come from the cached issuer ACL.
	 */
	Set<X509Certificate> getTrustedCAs() throws APIInitializationException;

	boolean isAnAllowedFeature(Feature aFeature, String aLicenseKey) throws APIInitializationException;

	/**
	 * A cleanup method to clean up any leftover stuff
	 */
	void destroy();
}
