/*
 * Forwards LegacyAPIEvent instances to the legacy UsageDataService and keeps that service
 * configured. The broker registers itself once with ApiObjects, either at @PostConstruct or on the
 * first receive. ApiObjects then hands it each new service through instanceUpdated. That callback
 * stores the service, attaches the optional listener, upgrades the PDF signature validation event
 * type and applies any configured threshold. Failures in receive are rewrapped as SdkException.
 */
package com.zenritia.consigno.sdk.core.events;

import com.zenritia.consigno.api.ApiObjects;
import com.zenritia.consigno.api.IAPIObjectsListener;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.udc.UsageDataEventListener;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.api.udc.UsageDataService;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyAPIEventBroker implements IEventBroker, IAPIObjectsListener {

    private static final Logger logger = LoggerFactory.getLogger(LegacyAPIEventBroker.class);

    private boolean initialized;

    private final UsageDataEventListener listener;

    private UsageDataService legacyService;

    /**
     * The value -1 means no threshold was set, so instanceUpdated leaves the service's own
     * threshold alone.
     */
    private int threshold = -1;

    public LegacyAPIEventBroker(final UsageDataEventListener aListener) {
        listener = aListener;
    }

    @Override
    public void receive(IEvent anEvent) throws SdkException {
        // receive depends on instanceUpdated having already supplied legacyService.
        initIfNeeded();
        try {
            if (anEvent instanceof LegacyAPIEvent) {
                legacyService.recordEventV2(((LegacyAPIEvent) anEvent).getUsageDataEvent());
            } else {
                logger.warn("Unsupported event {}.", anEvent.getClass().getName());
            }
        } catch (APIInitializationException e) {
            // Initialization failures map to CONFIG_INITILIZATION_ERROR. Any other API or runtime
            // failure becomes INTERNAL_ERROR, with the original exception as the cause.
            throw new SdkException(SdkError.CONFIG_INITILIZATION_ERROR, e);
        } catch (ApiException e) {
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        } catch (Exception e) {
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        }

    }

    @PostConstruct
    private void initIfNeeded() {
        if (initialized) {
            return;
        }

        ApiObjects.INSTANCE.addListener(this);

        this.initialized = true;
    }

    /**
     * Called when the UsageDataService instance is updated. Keeps this broker notified of the instance, registers the
     * listener and applies the threshold.
     *
     * @param aService The updated UsageDataService
     */
    @Override
    public void instanceUpdated(final UsageDataService aService) {
        legacyService = aService;

        if (listener != null) {
            // When the listener is a SignatureEventListener, this is the point where signing is
            // plugged into each service instance.
            legacyService.addEventListener(listener);
        }

        legacyService.upgrade(UsageDataEventType.VALIDATION_SIGNATURE_PDF);

        if (this.threshold > -1) {
            legacyService.setThreshold(this.threshold);
        }

    }

    /**
     * Only stores the value. A service that has already been delivered keeps its old threshold
     * until the next instanceUpdated call applies this one.
     */
    public void setThreshold(final int aThreshold) {
        this.threshold = aThreshold;
    }
}
