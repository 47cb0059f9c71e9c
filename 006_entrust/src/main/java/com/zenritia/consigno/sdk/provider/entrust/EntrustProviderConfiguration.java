/*
 * Spring configuration that builds the Entrust beans: the toolkit provider wrapper, the JCE
 * provider that adds the EPF keystore type, the createual command and the EPF and MSCAPI device
 * factories, with properties read from the named classpath file.
 */
package com.zenritia.consigno.sdk.provider.entrust;

import com.zenritia.consigno.sdk.provider.entrust.cli.CreateUAL;
import com.zenritia.consigno.sdk.provider.entrust.epf.EPFDeviceFactory;
import com.zenritia.consigno.sdk.provider.entrust.mscapi.MSCAPIDeviceFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;

@Configuration
@PropertySource("classpath:consigno-sdk-provider-entrust.properties")
public class EntrustProviderConfiguration {

	@Bean
	public EntrustProvider entrustProvider() {
		return new EntrustProvider();
	}
	
	/**
	 * On post-construct this bean inserts a new instance at position one of the JCE provider list,
	 * and EPFDevice requests its keystore by that provider's name.
	 */
	@Bean
	public ZenritiaEntrustProvider zenritiaEntrustProvider() {
		return new ZenritiaEntrustProvider();
	}
	

	/**
	 * Prototype scope hands out a fresh CreateUAL on each lookup, so an out value set on one run
	 * does not carry into the next.
	 */
	@Bean(name = "createual")
	@Scope("prototype")
	public CreateUAL createUAL() {
		return new CreateUAL();
	}		
	
	@Bean
	public EPFDeviceFactory epfDeviceFactory() {
		return new EPFDeviceFactory();
	}

	/**
	 * Building this bean registers the factory under the mscapi key in the device registry.
	 */
	@Bean
	public MSCAPIDeviceFactory mscapiDeviceFactory() {
		return new MSCAPIDeviceFactory();
	}


}
