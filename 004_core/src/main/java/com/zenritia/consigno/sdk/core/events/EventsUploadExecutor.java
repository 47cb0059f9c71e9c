/*
 * Runs a scheduled job that forces the usage-data strategy held by ApiConfiguration to flush, then
 * logs the count that the flush returns.
 */
package com.zenritia.consigno.sdk.core.events;

import com.zenritia.consigno.api.acl.ApiConfiguration;
import com.zenritia.consigno.sdk.core.LicenseRefreshExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class EventsUploadExecutor {

    private static final Logger logger = LoggerFactory.getLogger(LicenseRefreshExecutor.class);

    /**
     * The cron expression is resolved from the events.upload.schedule property.
     */
    @Scheduled(cron = "${events.upload.schedule}")
    public void upload() {
        logger.debug("Events upload job triggered.");
        final int nb = ApiConfiguration.INSTANCE.getUdcStrategy().forceFlush();
        logger.info("{} events uploaded", nb);
    }

}
