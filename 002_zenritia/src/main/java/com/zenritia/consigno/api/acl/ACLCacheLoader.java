package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

/**
 * A cache loader for ACL objects.
 * 
 * 
 */
public interface ACLCacheLoader {

	/**
	 * Store the ACL object into the cache.
	 * 
	 * @param aACL
	 *            The {@link ACL} object to store
	 * @throws APIInitializationException
	 */
	void store(ACL aACL) throws APIInitializationException;

	/**
	 * Retrieve a ACL based only on its key string.
	 * 
	 * @param aKey
	 *            The key
	 * @return The corresponding {@link ACL} object
	 * @throws APIInitializationException
	 *             Unexpected error
	 */
	ACL get(String aKey) throws APIInitializationException;

	/**
	 * Delete an existing ACL.
	 * 
	 * @param aKey
	 *            The key of the ACL to delete
	 * @return {@value true} if the ACL is found and correctly removed,
	 *         {@value false} if the ACL doesn't exists.
	 */
	boolean delete(final String aKey);
}
