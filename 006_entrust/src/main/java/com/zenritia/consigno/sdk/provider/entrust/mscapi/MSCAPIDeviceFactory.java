/*
 * Adds itself to the DeviceFactoryRegistry under "mscapi" once Spring has injected the registry,
 * then turns each attribute value into an MSCAPIDevice that uses the value as its id.
 */
package com.zenritia.consigno.sdk.provider.entrust.mscapi;

import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.devices.IDeviceFactory;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Factory backing the 'mscapi' attribute key.
 * 
 */
public class MSCAPIDeviceFactory implements IDeviceFactory {

	@Autowired
	private DeviceFactoryRegistry registry;
	
	@PostConstruct
	public void postConstruct() {
		registry.add("mscapi", this);
	}	
	
	@Override
	public IDevice createDevice(String aValue) throws SdkException {
		// The value is passed on as is; the thumbprint is only looked up later, when the device
		// reads its store.
		return new MSCAPIDevice(aValue);
	}

}
