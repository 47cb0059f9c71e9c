package com.zenritia.certifio.manager.entities;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Authentication request: the certificate to sign with, the data to sign and, for an EPF
 * profile, its password (a CAPI certificate needs none).
 */
public class LoginRequest {
    /**
     * These constraints take effect only where the body is validated. A missing certificate or
     * empty data is then refused before anything is signed.
     */
    @NotNull
    private Certificate cert;
    @NotNull
    @Size(min=1)
    private String data;
    /**
     * This field has no constraint, since a CAPI certificate signs without a password and leaves
     * it null.
     */
    private String password;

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
     * @return the data
     */
    public String getData() {
        return data;
    }
    /**
     * @param data the data to set
     */
    public void setData(final String data) {
        this.data = data;
    }
    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
    /**
     * @param password the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }
}
