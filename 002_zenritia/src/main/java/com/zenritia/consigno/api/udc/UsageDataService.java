/*
 * Front door for recording usage events: each accepted event is handed to the configured strategy,
 * which owns queuing and delivery. recordEvent drops events whose type was marked through upgrade.
 * recordEventV2 ignores that set and first lets the registered listeners replace the event. Both
 * methods do nothing until ApiInitializer reports initialization, and both throw when no strategy
 * was supplied. stop and setThreshold pass through to the strategy.
 */
package com.zenritia.consigno.api.udc;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageDataService {

    private final static Logger LOGGER = LoggerFactory.getLogger(UsageDataService.class);

    private final IUdcStrategy udcStrategy;

    /**
     * Types added by upgrade; recordEvent skips them, recordEventV2 does not.
     */
    private final Set<UsageDataEventType> upgradedTypes = new HashSet<UsageDataEventType>();

    /**
     * Listeners run in the order they were added.
     */
    private final List<UsageDataEventListener> eventListeners = new LinkedList<UsageDataEventListener>();

    public UsageDataService(final IUdcStrategy anUdcStrategy) {
        this.udcStrategy = anUdcStrategy;
        LOGGER.info("Initializing UsageDataService. UDC Strategy: {}", this.udcStrategy.getClass().getCanonicalName());
    }

    public void recordEvent(final UsageDataEvent anEvent) throws APIInitializationException, ApiException {

        if (this.udcStrategy == null) {
            LOGGER.warn("Queue is null. API not initialized.");
            throw new APIInitializationException(ApiInitializationError.API_NOT_INITIALIZED);
        }

        // events of an upgraded type are left to their upgraded channel
        if (upgradedTypes.contains(anEvent.getType())) {
            LOGGER.debug(anEvent.getType().name() + " event has been upgraded. Leaving event to upgraded channel.");
            return;
        }

        // Before initialization the event is neither pushed nor reported, and the caller gets no
        // error.
        if (ApiInitializer.INSTANCE.isInitialized()) {
            this.udcStrategy.push(anEvent);
        }
    }

    /**
     * Records the event, leaving room for additional data to be added by {@link UsageDataEventListener}.
     */
    public void recordEventV2(final UsageDataEvent anEvent) throws APIInitializationException, ApiException {

        if (this.udcStrategy == null) {
            LOGGER.warn("Queue is null. API not initialized.");
            throw new APIInitializationException(ApiInitializationError.API_NOT_INITIALIZED);
        }

        if (ApiInitializer.INSTANCE.isInitialized()) {
            UsageDataEvent event;
            // Any exception from a listener, checked or not, becomes an ApiException with
            // INTERNAL_ERROR, and the event is not pushed.
            try {
                event = notifyListeners(anEvent);
            } catch (final Exception e) {
                throw new ApiException(ApiError.INTERNAL_ERROR, e);
            }
            this.udcStrategy.push(event);
        }
    }

    /**
     * With no listeners the given event is returned unchanged; otherwise the event pushed is the
     * result of the last listener.
     */
    private UsageDataEvent notifyListeners(final UsageDataEvent anEvent) throws Exception {
        if (this.eventListeners.isEmpty()) {
            return anEvent;
        }
        UsageDataEvent event = anEvent;
        for (final UsageDataEventListener listener : eventListeners) {
            event = listener.onEvent(anEvent);
        }
        return event;
    }

    /**
     * Takes effect for later recordEvent calls; no method removes a type again.
     */
    public void upgrade(final UsageDataEventType aType) {
        this.upgradedTypes.add(aType);
    }

    public void stop() throws APIInitializationException {
        if (this.udcStrategy == null) {
            System.err.println("Queue is null. API not initialized.");
            throw new APIInitializationException(ApiInitializationError.API_NOT_INITIALIZED);
        }
        this.udcStrategy.destroy();
    }

    public void addEventListener(final UsageDataEventListener aListener) {
        this.eventListeners.add(aListener);
    }

    public void setThreshold(final int aThreshold) {

        // When the strategy has no threshold support, the call does nothing and logs nothing.
        if (this.udcStrategy instanceof IThresholdSupport) {
            final int old = ((IThresholdSupport) udcStrategy).getThreshold();
            ((IThresholdSupport) udcStrategy).setThreshold(aThreshold);
            LOGGER.debug("Changing threshold from {} to {}", old, aThreshold);
        }
    }
}
