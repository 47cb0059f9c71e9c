/*
 * Creates the single-threaded executors that AsyncUdcStrategy uses, a new one per call.
 */
package com.zenritia.consigno.api.udc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncUdcExecutorServiceFactory
{
	public ExecutorService create()
	{
		return Executors.newSingleThreadExecutor();
	}
}
