package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.exceptions.ApiException;

/**
 * Strategy that registers usage data events and publishes them.
 */
public interface IUdcStrategy
{
	/**
	 * Adds the event.
	 * 
	 * 
	 * @param anEvent
	 *            the event that has to be registered.
	 * @throws ApiException if the event cannot be registered
	 */
    public void push(UsageDataEvent anEvent) throws ApiException;

    /**
     * Request the internal mechanism to clean all resources used.
     */
	public void destroy();

	/**
	 * Upload all the events that are present into the store.
	 * @return the number of events handed over for upload, or -1 if not known
	 */
	public int forceFlush();
}
