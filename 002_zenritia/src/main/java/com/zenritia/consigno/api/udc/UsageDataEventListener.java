package com.zenritia.consigno.api.udc;

/**
 *
 * An event listener called when an event is recorded. Implementing listeners may decide to generate a new event.
 */
public interface UsageDataEventListener {

    /**
     * Called when an event is recorded.
     * If several listeners are registered, the event returned by the last one is recorded.
     * @param anEvent the initial event being created
     * @return an event, which may be the initial one, or a new one.
     */
     UsageDataEvent onEvent(UsageDataEvent anEvent) throws Exception;
    
}
