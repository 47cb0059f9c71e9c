/*
 * Scheduled job that re-validates the license ACLs on the cron expression from
 * license.refresh.schedule; it needs scheduling enabled, as CoreConfiguration does.
 */
package com.zenritia.consigno.sdk.core;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.acl.ApiConfiguration;
import com.zenritia.consigno.api.exceptions.APIInitializationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically re-validates the ACLs of the current license. The frequency is set by the
 * {@code license.refresh.schedule} cron property.
 */
@Service
public class LicenseRefreshExecutor {

    private static final Logger logger = LoggerFactory.getLogger(LicenseRefreshExecutor.class);

    @Scheduled(cron = "${license.refresh.schedule}")
    public void refresh() {
        logger.debug("Refresh job triggered.");
        try {
            // Passes the license key held by ApiInitializer to the ACL strategy held by
            // ApiConfiguration. Only APIInitializationException is caught and logged, so a failed
            // run waits for the next trigger; other exceptions propagate out of the method.
            ApiConfiguration.INSTANCE.getAclStrategy().validateACLs(ApiInitializer.INSTANCE.getLicenseKey());
            logger.info("License refreshed successfully.");
        } catch (APIInitializationException e) {
            logger.error("License refresh job failed. License cannot be rereshed. If this situation continues, license will expire.", e);
        }
    }
}
