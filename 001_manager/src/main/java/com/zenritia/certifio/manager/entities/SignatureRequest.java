package com.zenritia.certifio.manager.entities;

/**
 * Signature request: the signature type (ENVELOPED, DETACHED or PKCS1.5), the data, the device
 * to sign with (an EPF path, or a CAPI certificate when no password is given) and the options.
 * Data that is Base64 is decoded before signing only when toBeDecoded is set; CRLs are included
 * unless includeCRLs is false.
 */
public class SignatureRequest {
    /**
     * An unknown type such as "XML" is answered with 400 and code 1, as the controller test
     * expects.
     */
    private String type;
    private String data;
    private String deviceId;
    private String password;
    /**
     * These defaults apply when the JSON leaves a flag out. Data is then signed as given, not
     * decoded, and CRLs are included.
     */
    private boolean toBeDecoded = false;
    private boolean includeCRLs = true;

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }
    /**
     * @param type the type to set
     */
    public void setType(final String type) {
        this.type = type;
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
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }
    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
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
     * @return true if Base64 data has to be decoded before signing
     */
    public boolean hasToBeDecoded() {
        return toBeDecoded;
    }
    /**
     * @param toBeDecoded the toBeDecoded to set
     */
    public void setToBeDecoded(final boolean toBeDecoded) {
        this.toBeDecoded = toBeDecoded;
    }
    /**
     * @return true if the CRLs are to be included in the signed data
     */
    public boolean doesIncludeCRLs() {
        return includeCRLs;
    }
    /**
     * @param includeCRLs the includeCRLs to set
     */
    public void setIncludeCRLs(final boolean includeCRLs) {
        this.includeCRLs = includeCRLs;
    }
}
