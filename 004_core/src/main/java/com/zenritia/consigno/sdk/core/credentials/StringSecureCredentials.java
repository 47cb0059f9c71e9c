/*
 * Credentials built directly from a caller-supplied password char array.
 */
package com.zenritia.consigno.sdk.core.credentials;

public class StringSecureCredentials extends SecureCredentials {

    public StringSecureCredentials(char[] aPassword) {
        setPassword(aPassword);
    }
}
