/*
 * Periodically asks the API's singleton initializer to refresh the licence and logs the outcome.
 */
package com.zenritia.certifio.manager.services;

import com.zenritia.consigno.api.ApiInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Manages scheduled recurring tasks.
 * 
 */
@Service
public class RecurringTaskManager {

	private static Logger logger = LoggerFactory.getLogger(RecurringTaskManager.class);

	/**
	 * With a fixed delay, the next run starts the configured interval after the previous run
	 * finishes.
	 */
	@Scheduled(fixedDelayString = "${certifiomanager.license.refresh.interval}")
	public void refreshingLicence() {
		// A false result only logs a warning, with no retry before the next scheduled run.
		if (!ApiInitializer.INSTANCE.refreshLicense()) {
			logger.warn("Error while refreshing license.");
		} else {
			logger.info("Refreshed license successfully!");
		}
	}
}
