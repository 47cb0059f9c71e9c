/*
 * Replaces the signature check with an expiry check only. A PlatformACL with a timestamp goes
 * through the inherited validateTimestamp, one without a timestamp passes with a warning, and
 * other ACL types pass unchecked.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedACLIntegrityCheckProvider extends DefaultACLIntegrityCheckProvider {

	private static final Logger logger = LoggerFactory.getLogger(DefaultACLIntegrityCheckProvider.class);

	@Override
	public void checkIntegrity(final ACL anACL) throws APIInitializationException {
		
		if (anACL instanceof PlatformACL) {
			
			PlatformACL acl = (PlatformACL) anACL;
			
			if(acl.getTimestamp() == null) {
				
				logger.warn("No timestamp defined in license. This license will never expire.");
			} 
			else {
				// Validate the expiration
				validateTimestamp(acl.getTimestamp());
			}
		}
		else {
			logger.debug("Not a PlatformACL, so no integrity checks on that. {0}", anACL.getClass().getName());
		}
	}
}
