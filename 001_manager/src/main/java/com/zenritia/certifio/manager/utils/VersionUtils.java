/*
 * Compares dotted numeric version strings after dropping the -SNAPSHOT marker from the current
 * one. A negative result means the current version is lower.
 */
package com.zenritia.certifio.manager.utils;

import com.zenritia.certifio.manager.entities.Edition;

import org.apache.commons.lang.StringUtils;

public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Compare versions
     */
    public static int compareVersions(final String aCurrentVersion, final String anExpectedVersion) {

        if (StringUtils.isBlank(anExpectedVersion) || StringUtils.isBlank(aCurrentVersion)) {
            throw new IllegalArgumentException("The versions arguments must not be null or empty.");
        }

        // The literal "-1" as current version compares lower before any parsing.
        if ((StringUtils.equals("-1", aCurrentVersion))) {
            return -1;
        }

        final String cleanedCurrentVersion = cleanSnapshot(aCurrentVersion);

        if (StringUtils.equals(anExpectedVersion, cleanedCurrentVersion)) {
            return 0;
        }

        // Both versions must split into the same number of parts, and each part must parse as an
        // integer, otherwise Integer.valueOf throws NumberFormatException. Parts compare
        // numerically from the left. For example, 1.2.3-SNAPSHOT against 1.2.4 becomes 1.2.3: the
        // first two parts tie, and 3 versus 4 returns -1. Likewise 1.10 against 1.9 returns 1.
        final String[] currentVersion = cleanedCurrentVersion.split("\\.");
        final String[] expectedVersion = anExpectedVersion.split("\\.");

        if (expectedVersion.length != currentVersion.length) {
            throw new IllegalArgumentException("The versions must have the same structure.");
        }

        for (int i = 0; i < currentVersion.length; i++) {
            final Integer v1 = Integer.valueOf(currentVersion[i]);
            final Integer v2 = Integer.valueOf(expectedVersion[i]);
            final int result = Integer.compare(v1, v2);
            if (result != 0) {
                return result;
            }
        }

        return 1;
    }

    public static String getCFMUrl(final String aMainUrl, final Edition anEdition, final String aLang) {

        // edition and language are not used, the main URL is returned as is
        return aMainUrl;
    }

    /**
     * Removes every occurrence of -SNAPSHOT, not only a trailing one.
     */
    private static String cleanSnapshot(final String aVersion) {
        return aVersion.replace("-SNAPSHOT", "");
    }
}
