/*
 * Reports whether a directory value is configured under a fixed key in the Windows registry,
 * returning a STATE. The 64-bit registry path is read first, and the 32-bit path only when that
 * read gives nothing. Non-Windows systems get UNKNOWN without any lookup.
 */
package com.zenritia.consigno.api.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenritiaPkiEspConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZenritiaPkiEspConfiguration.class);

    /**
     * Each state has a one-character code, 0 to 3, for converting to and from strings.
     */
    public static enum STATE {
        NOT_CONFIGURED("0"),
        CONFIGURED("1"),
        ERROR("2"),
        UNKNOWN("3");

        private final String code;

        private STATE(final String aCode) {
            code = aCode;
        }

        public String getCode() {
            return code;
        }

        /**
         * Codes are matched exactly; an unmatched or null code logs a warning and yields UNKNOWN
         * instead of throwing.
         */
        public static STATE fromCode(final String aCode) {
            for (STATE s : values()) {
                if (s.code.equals(aCode)) {
                    return s;
                }
            }
            LOGGER.warn("Unknown code: " + aCode);
            return UNKNOWN;
        }
    }

    private static String REGISTRY_KEY_PATH_64_BIT = "SOFTWARE\\Wow6432Node\\Entrust\\ESP\\Directory";
    private static String REGISTRY_KEY_PATH_32_BIT = "SOFTWARE\\Entrust\\ESP\\Directory";

    private static String REGISTRY_KEY_NAME = "Zenritia Root Certificate Authority";
    private static String REGISTRY_VALUE_NAME = "Directory";

    public static STATE getState() {
        String registryValue = null;
        boolean anErrorOccurred = false;
        final String os = System.getProperty("os.name").toLowerCase();
        // Any os.name containing win, after lowercasing, counts as Windows.
        if (os.indexOf("win") >= 0) {
            try {
                registryValue = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, REGISTRY_KEY_PATH_64_BIT
                        + "\\" + REGISTRY_KEY_NAME, REGISTRY_VALUE_NAME);

                if (StringUtils.isNotBlank(registryValue)) {
                    return STATE.CONFIGURED;
                }
            } catch (Exception e) {
                LOGGER.error("Cannot read the key " + REGISTRY_KEY_PATH_64_BIT + "\\" + REGISTRY_KEY_NAME
                        + " from Windows registry in HKEY_LOCAL_MACHINE.", e);
                anErrorOccurred = true;
                registryValue = null;
            }

            // Reached when the 64-bit read threw or returned a blank value.
            if (StringUtils.isBlank(registryValue)) {
                try {
                    registryValue = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, REGISTRY_KEY_PATH_32_BIT
                            + "\\" + REGISTRY_KEY_NAME, REGISTRY_VALUE_NAME);
                    // A successful 32-bit read clears an error from the 64-bit attempt, so an
                    // exception there followed by a blank 32-bit value gives NOT_CONFIGURED, not
                    // ERROR.
                    anErrorOccurred = false;

                    if (StringUtils.isNotBlank(registryValue)) {
                        return STATE.CONFIGURED;
                    }
                } catch (Exception e) {
                    LOGGER.error("Cannot read the key " + REGISTRY_KEY_PATH_32_BIT + "\\" + REGISTRY_KEY_NAME
                            + " from Windows registry in HKEY_LOCAL_MACHINE.", e);
                    anErrorOccurred = true;
                }
            }
        } else {
            return STATE.UNKNOWN;
        }

        // ERROR is returned only when the last registry read attempted threw.
        if (anErrorOccurred) {
            return STATE.ERROR;
        }

        return STATE.NOT_CONFIGURED;
    }

}
