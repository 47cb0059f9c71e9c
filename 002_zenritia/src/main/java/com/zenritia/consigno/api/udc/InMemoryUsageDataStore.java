/*
 * Keeps usage data events in a synchronized linked list; read returns a copy, so callers can
 * iterate it while others write or flush.
 */
package com.zenritia.consigno.api.udc;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryUsageDataStore implements IUsageDataStore
{
	private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryUsageDataStore.class);
	private final List<UsageDataEvent> store;

	public InMemoryUsageDataStore()
	{
		List<UsageDataEvent> inner = new LinkedList<>();
		store = Collections.synchronizedList(inner);
	}

	@Override
	public void write(final List<UsageDataEvent> anEvents)
	{
		LOGGER.info("Writing " + anEvents.size() + " events.");
		// addAll on the synchronized wrapper adds the whole batch under one lock, so batches are
		// not interleaved.
		store.addAll(anEvents);
	}

	@Override
	public List<UsageDataEvent> read() throws Exception
	{
		return new LinkedList<>(store);
	}

	@Override
	public void flush()
	{
		store.clear();
	}
}
