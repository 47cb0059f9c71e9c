package com.zenritia.certifio.manager.entities;

/**
 * Request to create or recover an EPF profile at a PKI: where to write the profile, the
 * activation codes (reference number and authorization code), the profile password and the name
 * of the PKI.
 */
public class CreateOrRecoverCertificateRequest {
    /**
     * Nothing here rejects null or empty values. A field the JSON body leaves out stays null until
     * it reaches the code that uses it.
     */
    private String path;
    private String referenceNumber;
    private String authorizationCode;
    /**
     * The profile written at path is protected by this password. The created file can only be
     * opened again with the same one, as the enrolment test does.
     */
    private String password;
    private String pkiName;

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }
    /**
     * @param path the path to set
     */
    public void setPath(final String path) {
        this.path = path;
    }
    /**
     * @return the referenceNumber
     */
    public String getReferenceNumber() {
        return referenceNumber;
    }
    /**
     * @param referenceNumber the referenceNumber to set
     */
    public void setReferenceNumber(final String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
    /**
     * @return the authorizationCode
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }
    /**
     * @param authorizationCode the authorizationCode to set
     */
    public void setAuthorizationCode(final String authorizationCode) {
        this.authorizationCode = authorizationCode;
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
    /**
     * @return the pkiName
     */
    public String getPkiName() {
        return pkiName;
    }
    /**
     * @param pkiName the pkiName to set
     */
    public void setPkiName(final String pkiName) {
        this.pkiName = pkiName;
    }
}
