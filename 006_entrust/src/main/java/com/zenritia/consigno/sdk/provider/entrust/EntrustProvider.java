package com.zenritia.consigno.sdk.provider.entrust;

import com.entrust.toolkit.security.provider.Initializer;

import javax.annotation.PostConstruct;

/**
 * Wrapper class around the Entrust provider that bootstraps
 * the Entrust toolkit providers once the bean is constructed.
 *
 */
public class EntrustProvider {

	/**
	 * Runs once the container has built the bean, so the Entrust toolkit providers are set up
	 * before anything asks the JCA for them.
	 */
	@PostConstruct
	public void postConstruct() {
		Initializer.getInstance().setProviders(4);
	}
}
