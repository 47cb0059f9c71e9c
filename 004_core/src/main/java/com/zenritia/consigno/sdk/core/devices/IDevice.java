package com.zenritia.consigno.sdk.core.devices;

import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.security.KeyStore;

public interface IDevice {

    /**
     * Opens the device key store with the given credentials.
     */
    KeyStore getKeyStore(SecureCredentials aCredentials) throws SdkException;

    /**
     * Note that this method is thread-safe. If multiple call to this method are made concurrently,
     * only one call is allowed to create the digital identity. Ensuing calls returns the previously created
     * digital identity.
     *
     * @param aCredentials
     * @return IDigitalIdentity corresponding to the credentials provided
     * @throws SdkException
     */
    IDigitalIdentity getDigitalIdentity(SecureCredentials aCredentials) throws SdkException;

    /**
     * Frees resources held by the device.
     */
    void release() throws SdkException;
}
