/*
 * Creates the device identified by the given id string.
 */
package com.zenritia.consigno.sdk.core.devices;

import com.zenritia.consigno.sdk.core.exceptions.SdkException;

public interface IDeviceFactory {

    IDevice createDevice(String aId) throws SdkException;
}
