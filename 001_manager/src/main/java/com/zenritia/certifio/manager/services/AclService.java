/*
 * Exposes licence operations as a Spring service: looking up the platform ACL for a licence key
 * and asking the API's singleton initializer to refresh the licence.
 */
package com.zenritia.certifio.manager.services;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.acl.PlatformACL;
import com.zenritia.consigno.api.acl.PlatformACLCacheLoader;
import com.zenritia.consigno.api.exceptions.APIInitializationException;

import org.springframework.stereotype.Service;

@Service
public class AclService {

    /**
     * Creates a new loader on each call and casts whatever it returns for the key to PlatformACL.
     */
    public PlatformACL getPlatformAclFromCache(final String aLicenceKey) throws APIInitializationException {
        return (PlatformACL) new PlatformACLCacheLoader().get(aLicenceKey);
    }

    /**
     * Returns the singleton's own success flag unchanged.
     */
    public boolean refreshLicense() {
        return ApiInitializer.INSTANCE.refreshLicense();
    }

}
