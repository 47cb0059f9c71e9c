/*
 * Lists the two product editions, each mapped to the lowercase text that getValue returns.
 */
package com.zenritia.certifio.manager.entities;

public enum Edition {
    STANDARD("standard"), SERVER("server");

    private final String value;

    private Edition(final String aValue) {
        this.value = aValue;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
}
