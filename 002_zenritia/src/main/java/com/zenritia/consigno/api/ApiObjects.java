package com.zenritia.consigno.api;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.udc.DefaultUdcStrategy;
import com.zenritia.consigno.api.udc.UsageDataService;
import com.zenritia.consigno.api.udc.UsageDataUpload;

import java.util.ArrayList;
import java.util.List;

/**
 * To store instances initialized in the API. Mostly to avoid to do some
 * expensive initializations.
 *
 */
public enum ApiObjects {
	/** The singleton. */
	INSTANCE;

	/** The usage data upload instance. */
	private UsageDataUpload usageDataUpload;

	/** The usage data service instance. */
	private UsageDataService usageDataService;

	/** The listeners. */
	private final List<IAPIObjectsListener> listeners = new ArrayList<IAPIObjectsListener>();

	/**
	 * Gets the usage data upload.
	 * 
	 * @return the usage data upload
	 */
	public UsageDataUpload getUsageDataUpload() {
		// Lazy creation without locking; concurrent first calls may each build an instance.
		if (usageDataUpload == null) {
			usageDataUpload = new UsageDataUpload();
		}
		return usageDataUpload;
	}

	/**
	 * Gets the usage data service.
	 * 
	 * @return the usage data service
	 */
	public UsageDataService getUsageDataService() {
		if (usageDataService == null) {
			// Goes through the setter so registered listeners are told about the default service.
			setUsageDataService(new UsageDataService(new DefaultUdcStrategy()));
		}
		return usageDataService;
	}

	/**
	 * Throws NullPointerException if no usage data service was ever set or requested.
	 */
	public void stop() {
		try {
			usageDataService.stop();
		} catch (APIInitializationException e) {
			System.err.println("Error occured in UsageDataService.stop");
			e.printStackTrace(System.err);
		}
		
	}
	
	/**
	 * Adds the listener.
	 * 
	 * @param aListener
	 *            the a listener
	 */
	public void addListener(IAPIObjectsListener aListener) {
		// A listener added after the service exists is notified immediately, so late registrants
		// do not miss the current instance.
		listeners.add(aListener);
		if (usageDataService != null) {
			aListener.instanceUpdated(usageDataService);
		}
	}

	/**
	 * Sets the usage data upload.
	 * 
	 * @param anUsageDataUpload
	 *            the usage data upload
	 */
	void setUsageDataUpload(UsageDataUpload anUsageDataUpload) {
		this.usageDataUpload = anUsageDataUpload;
	}

	/**
	 * Sets the usage data service.
	 * 
	 * @param anUsageDataService
	 *            the usage data service
	 */
	void setUsageDataService(UsageDataService anUsageDataService) {
		// Listeners are notified on every set, including a repeated set of the same instance.
		this.usageDataService = anUsageDataService;
		for (IAPIObjectsListener l : listeners) {
			l.instanceUpdated(usageDataService);
		}
	}
}
