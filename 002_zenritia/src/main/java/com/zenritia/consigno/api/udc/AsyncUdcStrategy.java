/*
 * Buffers usage data events in memory and hands them in batches to one background thread for
 * upload, while a second executor runs a single upload of archived data at construction. push,
 * forceFlush and destroy are synchronized on the instance, and the buffer is only touched from
 * them.
 */
package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.ApiObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncUdcStrategy implements IUdcStrategy, IThresholdSupport
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncUdcStrategy.class);
	private final ExecutorService archiveExecutor;
    private final ExecutorService inmemoryExecutor;
    /**
     * Default batch size is 10: starting from an empty buffer, the tenth push sends all ten
     * events. Read without the instance lock, so a setThreshold call applies from the next push.
     */
    private final AtomicInteger threshold = new AtomicInteger(10);
    private final List<UsageDataEvent> events = new ArrayList<>();

    public AsyncUdcStrategy(AsyncUdcExecutorServiceFactory aFactory)
    {
        // The archive job is submitted once, before any push, and never resubmitted.
        archiveExecutor = aFactory.create();
        // Start a job in the background that is responsible to upload the events in the store to remote server.
        archiveExecutor.submit(new ArchiveUploadJob());

        inmemoryExecutor = aFactory.create();
    }

    public AsyncUdcStrategy() {
        this(new AsyncUdcExecutorServiceFactory());
    }

    @Override
    public synchronized void destroy()
    {
        // Runs before shutdown so the last batch is still accepted; with an empty buffer it still
        // queues an upload of an empty list.
        processPendingEvents(events);

        archiveExecutor.shutdown();
        try {
            // Each wait is capped at 30 seconds; an interrupt is only logged and shutdown
            // continues with the other executor.
            archiveExecutor.awaitTermination(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("Error occured while waiting for termination of archiveExecutor: " + e.getMessage());
        }

        inmemoryExecutor.shutdown();
        try {
            inmemoryExecutor.awaitTermination(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("Error occured while waiting for termination of inmemoryExecutor: " + e.getMessage());
        }
    }

    @Override
    public synchronized void push(UsageDataEvent anEvent)
    {
        events.add(anEvent);

        // With >=, a threshold lowered below the current buffer size flushes on the next push, and
        // 0 or 1 sends every event alone.
        if (events.size() >= getThreshold()) {
            processPendingEvents(events);
        }
    }



    private void processPendingEvents(final List<UsageDataEvent> anEvents)
    {
        // Start a job in background and immediately flush the queue (!= from the store).
        LiveUploadJob flushTask = new LiveUploadJob(copyEvents(anEvents));
        // The job gets a copy because the buffer is cleared right after submit, possibly before
        // the job runs.
        inmemoryExecutor.submit(flushTask);

        anEvents.clear();
    }

    private List<UsageDataEvent> copyEvents(List<UsageDataEvent> anEvents) {
        return new ArrayList<>(anEvents);
    }

    private class ArchiveUploadJob implements Runnable
    {
        public void run() {
            ApiObjects.INSTANCE
                    .getUsageDataUpload()
                    .uploadArchived();
        }
    }

    private class LiveUploadJob implements Runnable
    {
        private final List<UsageDataEvent> pendingEvents;

        public LiveUploadJob(List<UsageDataEvent> anEvents) {
            this.pendingEvents = anEvents;
        }

        public void run() {
            ApiObjects.INSTANCE.getUsageDataUpload().upload(pendingEvents);
        }
    }

    @Override
    public int getThreshold()
    {
        return threshold.get();
    }

    @Override
	public void setThreshold(int threshold)
    {
        this.threshold.set(threshold);
    }
	

	@Override
	public synchronized int forceFlush() {
		// Like push and destroy, this is synchronized, so the count and the flush cannot race
		// with a concurrent push. It returns the number of events handed off, which may be 0.
		int nb = events.size();
		processPendingEvents(events);
		return nb;
	}

}
