package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.exceptions.ApiException;

import java.util.List;

/**
 * UDC events are written into a specific store. The implementation of this
 * store depends on the implementation of the IUdcStrategy.
 */
public interface IUsageDataStore
{
	public void write(List<UsageDataEvent> anEvents) throws ApiException;

	/**
	 * Callers remove events with flush after a successful read and upload.
	 */
	public List<UsageDataEvent> read() throws Exception;

	public void flush();
}
