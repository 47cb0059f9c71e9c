package com.zenritia.certifio.manager.config;

import com.zenritia.certifio.manager.entities.PKIConnection;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class caches PKI properties.
 */
public class PKIProperties {
  private static Logger logger = LoggerFactory.getLogger(PKIProperties.class);

  /**
   * PKI configuration in-memory cache.
   */
  private final Map<String, PKIConnection> cache = new HashMap<>();

  /**
   * @param aPKIConnection PKI connection configuration
   * @return the connection previously mapped to the same certification authority DN;
   * otherwise, null if there is no previous mapping for the DN.
   */
  public PKIConnection addPKIConnection(final PKIConnection aPKIConnection) {
    if (aPKIConnection == null) {
      throw new IllegalArgumentException();
    }

    // The key is the CA DN lowercased, matching the lowercasing done by
    // getPKIConnectionByIssuer on its argument.
    return this.cache.put(aPKIConnection.getCertificateAuthorityDN().toLowerCase(), aPKIConnection);
  }


    public PKIConnection getPKIConnectionByIssuer(final String anIssuerName) {
      // Throws NullPointerException on a null issuer name.
      final String key = anIssuerName.toLowerCase();
        logger.debug("Retrieve PKI configuration for: " + key);
        return this.cache.get(key);
    }

    public PKIConnection getPKIConnectionByName(final String aName) {
        logger.debug("Retrieve PKI configuration for: " + aName);
        PKIConnection pkiConn;
        // Linear scan that ignores case; with several connections sharing a name, HashMap
        // iteration order decides which one is returned.
        for (Map.Entry<String, PKIConnection> entry : cache.entrySet()) {

            if (entry.getValue().getName().equalsIgnoreCase(aName)) {
                 pkiConn = entry.getValue();
                 return pkiConn;                
            }
        }
        return null;
    }


}
