/*
 * Abstract queue contract: subclasses accept usage data events and stop.
 */
package com.zenritia.consigno.api.udc;

public abstract class AbstractUsageDataQueue
{
	public abstract void push(UsageDataEvent anEvent);
	public abstract void stop();
	
}
