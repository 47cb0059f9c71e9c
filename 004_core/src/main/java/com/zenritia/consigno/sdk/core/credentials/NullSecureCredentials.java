/*
 * Credentials without a password: each call returns a new empty array.
 */
package com.zenritia.consigno.sdk.core.credentials;

public class NullSecureCredentials extends SecureCredentials {

    @Override
    public char[] getPassword() {
        return new char[0];
    }
}
