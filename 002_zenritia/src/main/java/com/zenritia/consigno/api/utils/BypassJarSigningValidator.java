package com.zenritia.consigno.api.utils;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A jar signing validator that checks nothing: every jar passes.
 * {@link JarSigningValidator} is the one that verifies the signatures.
 */
public class BypassJarSigningValidator implements IJarSigningValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(BypassJarSigningValidator.class);

	@Override
	public void verify() throws APIInitializationException {
		// Logs at debug level only and never throws, so initialization continues whatever the jars
		// hold.
		LOGGER.debug("Jar signing verification bypassed.");
	}

	@Override
	public void verify(final URI aJarUri) throws APIInitializationException {
		LOGGER.debug("Jar signing verification bypassed for {}", aJarUri);
	}
}
