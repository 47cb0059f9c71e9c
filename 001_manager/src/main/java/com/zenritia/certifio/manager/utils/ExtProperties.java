/*
 * Reads and writes string settings in the properties file config/ext.properties, resolved against
 * the working directory. No state is cached: each call opens the file again, so a value written by
 * setProperty is seen by the next read.
 */
package com.zenritia.certifio.manager.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public final class ExtProperties {

    private static final String PATH     = "config" ;
    private static final String FILENAME = "ext.properties"  ;

    public static final String EXTPROP_CFM_ID = "CFM_ID";

    private ExtProperties() {
    }



    public static String getPropertyOrDefault(final String key, final String defaultValue) {

        // A missing or unreadable file ends in the catch below and yields defaultValue, as does a
        // key absent from the file.
        try ( FileInputStream stream = new FileInputStream(PATH + "/" + FILENAME )) {
            final Properties props = new Properties();
            props.load(stream);
            return props.getProperty(key, defaultValue);
        } catch (final Exception e) {
            // returns the default value
        }

        return defaultValue;
    }

    public static void setProperty(final String key, final String value) {
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException();
        }

        final Properties props = new Properties();

        // Existing entries are loaded first so that rewriting the file keeps them. This has to
        // finish before the output stream opens, because opening it truncates the file.
        try (FileInputStream stream = new FileInputStream(PATH + "/" + FILENAME)) {

            props.load(stream);
        } catch (final Exception e) {
            // ignore, no props
        }

        try (FileOutputStream stream = new FileOutputStream(PATH + "/" + FILENAME)) {

            // A null value deletes the key. The whole property set is then written back.
            if (value == null) {
                props.remove(key);
            } else {
                props.setProperty(key, value);
            }
            props.store(stream, null);
        } catch (final Exception e) {
            // ignore, no props
        }
    }
}
