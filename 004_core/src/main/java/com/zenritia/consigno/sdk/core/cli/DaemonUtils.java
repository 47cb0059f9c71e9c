/*
 * Static helpers that read daemon input values from a map, turning string arrays into String[],
 * rejecting missing required values and reading flags as booleans.
 */
package com.zenritia.consigno.sdk.core.cli;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class DaemonUtils {

    public static Object getRequiredProperty(Map<?, ?> aValues, String aName) throws SdkException {

        Object value = getProperty(aValues, aName);

        // Null, a blank string (whitespace only counts as blank) and a zero-length array of any
        // type all count as missing.
        if (value == null || (value instanceof String && StringUtils.isBlank((String) value)) ||
                (value.getClass().isArray() && Array.getLength(value) == 0)) {

            throw new SdkException(SdkError.INVALID_ARGUMENTS, "Missing " + aName);
        }

        return value;
    }

    public static Object getProperty(Map<?, ?> aValues, String aName) {

        Object value = aValues.get(aName);

        // An Object[] whose first element is a String is copied into a String[] so callers can
        // cast it, e.g. Object[]{"a","b"} becomes String[]{"a","b"}; empty arrays are returned
        // unchanged.
        if (value instanceof Object[] && Array.getLength(value) > 0 && Array.get(value, 0) instanceof  String) {
            value = Arrays.copyOf((Object[]) value, Array.getLength(value), String[].class);
        }

        return value;
    }

    public static Boolean getBooleanProperty(Map<?, ?> aValues, String aName) {

        Object value = aValues.get(aName);

        // An absent key reads as false, and strings go through Boolean.valueOf, so only "true" in
        // any letter case gives true.
        if (value == null) {
            return Boolean.FALSE;
        }

        if (value instanceof String) {
            return Boolean.valueOf((String) value);
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        throw new IllegalStateException("Invalid 'flatten' format");
    }

    private DaemonUtils() {
        // Restrict instantiation
    }
}
