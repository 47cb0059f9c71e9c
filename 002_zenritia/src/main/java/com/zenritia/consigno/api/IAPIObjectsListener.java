package com.zenritia.consigno.api;

import com.zenritia.consigno.api.udc.UsageDataService;

/**
 * Callback for when an existing API object instance is updated.
 */
public interface IAPIObjectsListener
{

    /**
     * This method is called when anAPIObject passed as parameter is an instance
     * of a class which has already been instantiated.
     *
     * @param anAPIObject
     *            the updated instance
     */
    public void instanceUpdated(UsageDataService anAPIObject);

}
