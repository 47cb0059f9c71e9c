package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

/**
 * A provider that checks the integrity of an ACL.
 * 
 * 
 */
public interface ACLIntegrityCheckProvider {

	/**
	 * Check if the corresponding {@link ACL} is valid.
	 * 
	 * @param aACL
	 *            An {@link ACL} with all required properties will be validated
	 *            against a backend dataset.
	 * @throws APIInitializationException
	 *             The ACL is corrupted
	 */
	void checkIntegrity(ACL aACL) throws APIInitializationException;
}
