/*
 * Lists device entries by fetching the "listdevices" bean from the Spring context and delegating
 * to it. Spring must call setApplicationContext before listDevice runs, or context is still null.
 */
package com.zenritia.consigno.sdk.provider;

import com.zenritia.consigno.sdk.core.SDKComponent;
import com.zenritia.consigno.sdk.core.devices.DeviceContent;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@SDKComponent(ProviderConfiguration.class)
public class ProviderComponent implements ApplicationContextAware {

	private ApplicationContext context;

	public DeviceContent[] listDevice(String aDeviceType, String aDevice)
			throws SdkException {
		// The bean is prototype-scoped, so each call gets a new, freshly autowired instance.
		ListDeviceTypeEntries dev = (ListDeviceTypeEntries) context.getBean("listdevices");
		return dev.listDevice(aDeviceType, aDevice);
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.context = ctx;
	}

}
