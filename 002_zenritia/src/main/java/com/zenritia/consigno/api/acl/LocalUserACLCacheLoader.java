/*
 * Persists ACLs as encrypted files in one directory and gives subclasses a shared in-memory map
 * for caching loaded ACLs. store writes the raw bytes through write and then evicts the memory
 * entry. A later get in a subclass therefore reloads from the file via read, which decrypts it.
 */
package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;
import com.zenritia.consigno.api.utils.ApiUtils;
import com.zenritia.consigno.api.utils.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LocalUserACLCacheLoader implements ACLCacheLoader {

    private static final Logger logger = LoggerFactory.getLogger(LocalUserACLCacheLoader.class);
    private static final String LOCATION_KEY = "aclCacheLoader.location";        
    /**
     * Resolved once when the class loads: the aclCacheLoader.location system property if set, else
     * an acl folder under ApiUtils.getApplicationStore(). Changing the property later has no
     * effect.
     */
    private static final String STORE_LOCATION = System.getProperty(LOCATION_KEY, ApiUtils.getApplicationStore() + File.separator + "acl");
        
    protected Map<String, ACL> inmem = new HashMap<String, ACL>();
    
    @Override
    public void store(ACL anACL) throws APIInitializationException {
        try {
            write(anACL.getKey(), anACL.getRawACL());
            logger.debug("Delete old ACL from memory cache");
            
            // Let remove the ACL from the memory cache so that an exception
            // from the load method does not impact users
            inmem.remove(anACL.getKey());
        } catch (Exception e) {
            throw new APIInitializationException(ApiInitializationError.ACL_STORAGE_ERROR, e);
        }
    }
    
    protected InputStream read(String aFilename) throws APIInitializationException {
        try {            
            // The file content is passed through decryptChannel, matching the encryptChannel call
            // in write.
            byte[] data = EncryptionUtils.decryptChannel(FileUtils.readFileToByteArray(new File(STORE_LOCATION, aFilename)));
            return new ByteArrayInputStream(data);
         } catch (FileNotFoundException | NoSuchFileException e) {
            throw new APIInitializationException(ApiInitializationError.ACL_NOT_FOUND, e);
        } catch (Exception e) {
            throw new APIInitializationException(ApiInitializationError.ACL_STORAGE_ERROR, e);
        }
    }
    
    protected void write(String aFilename, byte[] aData) throws Exception {
        logger.info("Store acl {} in disk cache {}", aFilename, STORE_LOCATION);
                
        // The file name is the ACL key, so storing an ACL with an existing key overwrites its
        // file.
        File destFile = new File(STORE_LOCATION, aFilename);    
        FileUtils.writeByteArrayToFile(destFile, EncryptionUtils.encryptChannel(aData));
    }
    
    protected String getStoreLocation() {
        return STORE_LOCATION;
    }

}
