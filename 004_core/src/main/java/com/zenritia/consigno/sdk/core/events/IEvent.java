/*
 * Marker type for events passed to an IEventBroker; it declares no methods.
 */
package com.zenritia.consigno.sdk.core.events;

public interface IEvent {

}
