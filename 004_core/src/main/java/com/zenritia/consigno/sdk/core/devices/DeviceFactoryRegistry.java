/*
 * Maps a device type string to the factory that creates devices of that type; lookups of
 * unregistered types throw instead of returning null.
 */
package com.zenritia.consigno.sdk.core.devices;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFactoryRegistry {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFactoryRegistry.class);

    private final Map<String, IDeviceFactory> registry = new HashMap<String, IDeviceFactory>();

    public void add(String aType, IDeviceFactory aFactory) {
        logger.debug("Registering device factory with type {}", aType);
        // Registering the same type again replaces the earlier factory.
        registry.put(aType, aFactory);
    }

    public IDeviceFactory getFactory(String aType) {

        IDeviceFactory factory = registry.get(aType);

        // An unknown type throws IllegalArgumentException with a hint to add the matching SDK
        // component to the classpath.
        if (factory == null) {
            throw new IllegalArgumentException("Device factory for type " + aType + " was not found. Are you missing the right ConsignO SDK Component in your classpath ?");
        }

        return registry.get(aType);
    }
}
