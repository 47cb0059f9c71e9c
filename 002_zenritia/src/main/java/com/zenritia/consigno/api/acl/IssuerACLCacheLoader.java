/*
 * Caches issuer ACLs in memory by key, building a TrustStoreIssuerACL from the decrypted disk file
 * on a miss; delete only evicts the memory entry and always returns false.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code CacheLoader} that knows how to properly handle IssuerACL objects and located under a particular directory.
 */
public class IssuerACLCacheLoader extends LocalUserACLCacheLoader {

    private static final Logger logger = LoggerFactory.getLogger(IssuerACLCacheLoader.class);

    @Override
    public ACL get(String aKey) throws APIInitializationException {
        try {
            ACL acl = inmem.get(aKey);
            
            synchronized (IssuerACLCacheLoader.class) {
                if (acl == null) {
                    logger.debug("Loading IssuerACL in cache: {}", aKey);
                    acl = new TrustStoreIssuerACL(read(aKey));
                    inmem.put(aKey, acl);
                } 
            }            
            
            return acl;
        } catch (Exception e) {
            // Every failure, whether a missing file, a storage error or a parse error, is reported
            // as ACL_NOT_FOUND with the original exception as cause.
            throw new APIInitializationException(ApiInitializationError.ACL_NOT_FOUND, e);
        }
        
    }

    @Override
    public boolean delete(String aKey) {
        logger.debug("Deleting IssuerACL from cache: {}", aKey);
        
        // The disk file stays, so the next get reloads it from disk.
        inmem.remove(aKey);
        
        return false;
    }

}
