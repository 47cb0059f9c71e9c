package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.ApiObjects;
import com.zenritia.consigno.api.exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncUsageDataQueue extends AbstractUsageDataQueue
{	
	/**
	 * The monitor moves events to the store once it holds more than three, which means after four.
	 */
	private static final int THRESHOLD = 3;
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncUsageDataQueue.class);
	private final BlockingQueue<UsageDataEvent> events = new LinkedBlockingQueue<>();
	private final Monitor monitor = new Monitor();
	private final ExecutorService executorService;
	private final FileUsageDataStore store = new FileUsageDataStore();

	public AsyncUsageDataQueue()
	{
		// The stored events are uploaded once on startup, on an executor that is never shut down.
		Executors.newSingleThreadExecutor().execute(new UploadJob());

		// Start monitor
		executorService = Executors.newSingleThreadExecutor();
		executorService.execute(monitor);
	}

	@Override
	public void push(UsageDataEvent anEvent)
	{
		events.add(anEvent);
	}
	
	@Override
	public void stop()
	{
		try {
			// Called from the caller's thread while the monitor thread may still be using the same
			// collected list.
			monitor.flushToStore();
		} catch (Exception e) {
			LOGGER.error("Error while flushing event to store", e);
		}
		executorService.shutdownNow();
	}

	private void upload()
	{
		// Holding the store lock keeps the monitor from appending between the read and the flush.
		// If the upload fails, the flush is skipped and the events stay stored.
		store.mutex.lock();

		try {
			List<UsageDataEvent> toUpload = store.read();
			ApiObjects.INSTANCE.getUsageDataUpload().upload(toUpload);
			store.flush();
		} catch (Exception e) {
			LOGGER.error("An error occured while uploading" , e);
		}
		store.mutex.unlock();
	}


	// This is the monitor. We expect the queue to be disseminated in a lot of threads.
	// These threads should do nothing else than adding a new UsageDataEvent to our shared queue
	// (this AsyncUsageDataQueue#events)
	private class Monitor implements Runnable
	{

		// Those currently pushed by the threads
		private final List<UsageDataEvent> collected = new ArrayList<>();

		public void run()
		{
			// The loop exits when the thread is interrupted, so shutdownNow() stops this thread.
			while(true) 
			{
				try
				{

					if (collected.size() > THRESHOLD)
					{
						flushToStore();

					} else {
						// Freeze thread while queue is empty
						UsageDataEvent event = events.take();
						synchronized (this) {
							collected.add(event);
						}
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				} catch (Exception e) {

					LOGGER.error("", e);
				}

			}

		}

		public synchronized void flushToStore() throws ApiException {

			// Events are cleared only after the write call returns.
			store.mutex.lock();
			store.write(collected);
			store.mutex.unlock();
			collected.clear();
		}


	}

	private class UploadJob implements Runnable
	{

		public void run()
		{
			AsyncUsageDataQueue.this.upload();
		}

	}
}
