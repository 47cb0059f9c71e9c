package com.zenritia.certifio.manager.entities;

/**
 * Login result that pairs the certificate with its signed data string.
 */
public class LoginResponse {
    private Certificate cert;
    private String signedData;

    /**
     * @return the cert
     */
    public Certificate getCert() {
        return cert;
    }

    /**
     * @param cert the cert to set
     */
    public void setCert(final Certificate cert) {
        this.cert = cert;
    }

    /**
     * @return the signedData
     */
    public String getSignedData() {
        return signedData;
    }

    /**
     * @param signedData the signedData to set
     */
    public void setSignedData(final String signedData) {
        this.signedData = signedData;
    }
}
