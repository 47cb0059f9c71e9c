/*
 * Adapter that carries a legacy UsageDataEvent through the IEvent-based broker, which unwraps it
 * with getUsageDataEvent.
 */
package com.zenritia.consigno.sdk.core.events;

import com.zenritia.consigno.api.udc.UsageDataEvent;

public class LegacyAPIEvent implements IEvent {

    private final UsageDataEvent event;

    public LegacyAPIEvent(final UsageDataEvent anEvent) {
        event = anEvent;
    }

    public UsageDataEvent getUsageDataEvent() {
        return event;
    }

}
