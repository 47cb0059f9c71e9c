/*
 * Pairs an X.509 certificate with its key pair in one immutable holder; both references are stored
 * as given and returned unchanged by the getters.
 */
package com.zenritia.certifio.manager.entities;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

public class PreparedCertificate {
    private final X509Certificate cert;
    private final KeyPair keyPair;

    public PreparedCertificate(final X509Certificate aCert, final KeyPair aKeyPair) {
        this.cert = aCert;
        this.keyPair = aKeyPair;
    }

    /**
     * @return the cert
     */
    public X509Certificate getCert() {
        return cert;
    }

    /**
     * @return the keyPair
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }
}
