package com.zenritia.consigno.api.utils;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.net.URI;

/**
 * The jar signing verification contract. 
 */
public interface IJarSigningValidator {

    /**
     * Verify that the API's jar content signing is valid.
     * 
     * @throws APIInitializationException an integrity check error exception when the integrity check fails.
     */
    public void verify() throws APIInitializationException;
    
    /**
     * Verify that a jar's content signing is valid.
     * 
     * @throws APIInitializationException an integrity check error exception when the integrity check fails.
     */
    public void verify(final URI aJarUri) throws APIInitializationException;

}
