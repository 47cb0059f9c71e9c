/*
 * Password holder set by subclasses; getPassword returns copies and wipe zeroes the stored array.
 */
package com.zenritia.consigno.sdk.core.credentials;

import java.util.Arrays;

public abstract class SecureCredentials {

    public static final String ASK_TAG = "ask";

    private char[] password;

    /**
     * Keeps the caller's array, not a copy, so wipe also clears that array.
     */
    protected final void setPassword(char[] aPassword) {
        password = aPassword;
    }

    public char[] getPassword() {
        return password.clone();
    }

    public void wipe() {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }
}
