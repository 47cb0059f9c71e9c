/*
 * Single entry point through which events are handed to a broker.
 */
package com.zenritia.consigno.sdk.core.events;

import com.zenritia.consigno.sdk.core.exceptions.SdkException;

public interface IEventBroker {

    void receive(final IEvent aEvent) throws SdkException;

}
