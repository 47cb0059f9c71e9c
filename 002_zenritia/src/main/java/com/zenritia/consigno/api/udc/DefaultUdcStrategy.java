/*
 * Registers usage data events in an in-memory store and uploads all of them only when forceFlush
 * or destroy is called; nothing is sent by count.
 */
package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.ApiObjects;
import com.zenritia.consigno.api.exceptions.ApiException;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultUdcStrategy implements IUdcStrategy
{
    private final IUsageDataStore store = new InMemoryUsageDataStore();
    private boolean shutdown;
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultUdcStrategy.class);
    
   @Override
    public void destroy()
    {
           shutdown = true;
           System.out.println("Shutting down " + getClass().getName());
           // The shutdown flag is true only during this flush, so pushes arriving meanwhile log a
           // notice.
           forceFlush();
           shutdown = false;
    }

    @Override
    public void push(UsageDataEvent anEvent) throws ApiException
    {
        if (shutdown) {
            LOGGER.info("Shutdown in progress. Events will be registered, but there is no guarantee they will be published.");
        }
        synchronized (this) {
            store.write(Collections.singletonList(anEvent));
        }
    }
    
    
    @Override
	public synchronized int forceFlush()
    {
		try {
			final List<UsageDataEvent> events = store.read();

			ApiObjects.INSTANCE
					.getUsageDataUpload()
					.upload(events);
			System.out.println("Published " + events.size() + " events to remote server.");
			// push writes under the same lock, so no event can arrive between read and this clear;
			// after a failed upload the events remain for the next flush.
			store.flush();
		} catch (Exception e) {
			System.err.println("Publishing events failed. Failing silently.");
			e.printStackTrace(System.err);
		}
		return -1;
	}


}
