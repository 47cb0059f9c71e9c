package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.udc.AsyncUdcStrategy;
import com.zenritia.consigno.api.udc.IUdcStrategy;

/**
 * A singleton class for the API.
 * 
 * 
 */
public enum ApiConfiguration {

	/**
	 * A single shared configuration; changes made through the setters affect every user of the
	 * API.
	 */
	INSTANCE;

	private IACLStrategy aclStrategy;
	private IUdcStrategy udcStrategy;

	private ApiConfiguration() {
		// Both strategies default to the asynchronous implementations until they are replaced
		// through the setters.
		aclStrategy = new AsyncACLStrategy();
		udcStrategy = new AsyncUdcStrategy();
	}

	/**
	 * Obtain the ACL strategy.
	 * 
	 * @return {@link IACLStrategy}
	 */
	public IACLStrategy getAclStrategy() {
		return aclStrategy;
	}

	/**
	 * Define the ACL strategy.
	 * 
	 * @param aclStrategy
	 *            The ACL strategy
	 */
	public void setAclStrategy(IACLStrategy aclStrategy) {
		this.aclStrategy = aclStrategy;
	}

	/**
	 * Obtain the UDC strategy.
	 * 
	 * @return {@link IUdcStrategy}
	 */
	public IUdcStrategy getUdcStrategy() {
		return udcStrategy;
	}

	/**
	 * Define the UDC strategy.
	 * 
	 * @param udcStrategy
	 *            The UDC strategy
	 */
	public void setUdcStrategy(IUdcStrategy udcStrategy) {
		this.udcStrategy = udcStrategy;
	}

	/**
	 * Clean the current instance.
	 */
	public void destroy() {
		aclStrategy.destroy();
	}
}
