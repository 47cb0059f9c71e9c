/*
 * Keeps platform ACLs in the inherited in-memory cache, keyed by license key, and builds each one
 * as an INIPlatformACL from the data read for that key on a cache miss. Deleting drops the cached
 * entry and the stored file of the same name.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the creation and caching of the PlatformACL objects, by key.
 */
public class PlatformACLCacheLoader extends LocalUserACLCacheLoader {

	private static final Logger logger = LoggerFactory.getLogger(PlatformACLCacheLoader.class);
	@Override
	public ACL get(String aKey) throws APIInitializationException {
		try {
			ACL acl = inmem.get(aKey);
			// The class-wide lock makes each load and put happen one at a time.
			synchronized (PlatformACLCacheLoader.class) {
				if (acl == null) {
					logger.debug("Loading PlatformACL in cache: {}",aKey);
					acl = new INIPlatformACL(read(aKey));
					inmem.put(aKey, acl);
				}
			}
			return acl;
		} catch (APIInitializationException e) {
			logger.warn("[PlatformACLCacheLoader] Unable to read Platform ACL: " + e.getMessage());
			throw e;
		}catch (Exception e){
			// Any other failure, such as a parse error, is wrapped as ACL_NOT_FOUND.
			throw new APIInitializationException(ApiInitializationError.ACL_NOT_FOUND, e);
		}
	}

	@Override
	public boolean delete(String aKey) {
		logger.debug("Deleting PlatformACL from cache: {}",aKey);
		try{
			inmem.remove(aKey);
			File licenseFile = new File(getStoreLocation(), aKey);
			// Returns false if the file is absent or can't be removed; the cache entry is gone
			// either way.
			return licenseFile.delete();
		}catch (Exception e){
			logger.warn("Unable to delete platform ACL file: " + aKey,e);
			return false;
		}

	}


}
