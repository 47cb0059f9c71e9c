/*
 * Validates the platform ACL and then the issuers ACL using only the online service, writing each
 * valid ACL to the local cache but never reading from it. The issuers check runs only if the
 * platform check passes. Any failure ends validation with an APIInitializationException.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ACL strategy that retrieves exclusively online ACLs.
 */
public class OnlineOnlySyncAclStrategy extends BaseACLStrategy {

    private static final Logger logger = LoggerFactory.getLogger(AsyncACLStrategy.class);

    @Override
    public void validateACLs(String aLicenseKey) throws APIInitializationException {
        validatePlatformACL(aLicenseKey);
        logger.info("Platform ACL check OK");
        validateIssuerACL(aLicenseKey);
        logger.info("Issuer ACL check OK");
    }

    private void validatePlatformACL(String aLicenseKey) throws APIInitializationException {

        ACLValidityResult onlineResult = null;

        // Validate that we can at least reach the service online
        ACL onlineAcl = null;

        try {
            onlineAcl = getPlatformACLOnline(aLicenseKey);
        } catch (APIInitializationException e) {
            // A fetch failure is kept as an invalid result carrying its error, so the code below
            // rethrows that specific error instead of a generic one.
            onlineResult = new ACLValidityResult(false, e.getError());;
        }

        if (onlineAcl != null) {
            onlineResult = getACLValidityResult(onlineAcl);
        }

        if (onlineResult != null && onlineResult.isValid()) {
            storePlatformACLInLocalCache(onlineAcl);
            return;
        }

        ApiInitializationError error = null;		

        if (onlineResult != null) {
            error = onlineResult.getError();
        }

        if (error != null) {
            throw new APIInitializationException(error);
        } else {
            // Reached only when no result was produced at all or an invalid result held no error.
            throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR);
        }
    }

    private void validateIssuerACL(String aLicenseKey) throws APIInitializationException {		

        // Unlike the platform check, a fetch error here propagates as thrown; a null or invalid
        // ACL becomes ACL_SERVICE_ERROR.
        ACL onlineAcl = getIssuerACLOnline(aLicenseKey);

        if (onlineAcl != null) {
            ACLValidityResult onlineResult = getACLValidityResult(onlineAcl);

            if (onlineResult.isValid()) {
                storeIssuerACLInLocalCache(onlineAcl);
                return;
            }
        }

        throw new APIInitializationException(ApiInitializationError.ACL_SERVICE_ERROR);
    }

    @Override
    public void destroy() {
        // NOP
    }

}
