/*
 * Registers the "listdevices" bean and loads the provider properties file from the classpath.
 */
package com.zenritia.consigno.sdk.provider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;

@Configuration
@PropertySource("classpath:consigno-sdk-provider.properties")
public class ProviderConfiguration {

	/**
	 * Prototype scope gives each lookup its own instance, so the deviceType and device fields that
	 * handleInput sets are not shared between lookups.
	 */
	@Bean(name = "listdevices")
	@Scope("prototype")
	public ListDeviceTypeEntries listDevices() {
		return new ListDeviceTypeEntries();
	}

}
