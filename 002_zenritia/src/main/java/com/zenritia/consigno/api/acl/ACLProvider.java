package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

/**
 * A provider of platform and issuer ACLs.
 * 
 * 
 */
public interface ACLProvider {

	/**
	 * Obtain the platform ACL.
	 * 
	 * @param aKey
	 *            The platform key
	 * @return The ACL corresponding to the given key
	 * @throws APIInitializationException
	 *             The ACL is missing or corrupted
	 */
	PlatformACL getPlatformACL(String aKey) throws APIInitializationException;

	/**
	 * Obtain the issuer ACL.
	 * 
	 * @param aKey
	 *            The issuer key
	 * @return The ACL corresponding to the given key
	 * @throws APIInitializationException
	 *             The ACL is missing
	 */
	IssuerACL getIssuerACL(String aKey) throws APIInitializationException;
}
