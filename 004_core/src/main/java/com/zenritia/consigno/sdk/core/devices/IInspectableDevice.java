/*
 * Device that can list its contents as DeviceContent entries.
 */
package com.zenritia.consigno.sdk.core.devices;

import com.zenritia.consigno.sdk.core.exceptions.SdkException;

public interface IInspectableDevice {

    DeviceContent[] inspect() throws SdkException;
}
