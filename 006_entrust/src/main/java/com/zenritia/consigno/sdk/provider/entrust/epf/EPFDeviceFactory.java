/*
 * Device factory that adds itself to the injected registry under the epf key, then builds an
 * EPFDevice per call, treating the value as the EPF file path; the file is first opened in
 * getKeyStore.
 */
package com.zenritia.consigno.sdk.provider.entrust.epf;

import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.devices.IDeviceFactory;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Factory backing the 'epf' attribute key.
 * 
 */
public class EPFDeviceFactory implements IDeviceFactory {

	@Autowired
	private DeviceFactoryRegistry registry;
	
	@PostConstruct
	public void postConstruct() {
		// Spring injects the registry before post-construct runs, so it is set here.
		registry.add("epf", this);
	}	
	
	@Override
	public IDevice createDevice(String aValue) throws SdkException {
		return new EPFDevice(aValue);
	}

}
