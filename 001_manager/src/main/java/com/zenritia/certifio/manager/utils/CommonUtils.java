/*
 * Static helpers that detect Windows, either from the os.name property or from the SDK flag, and
 * check whether the current Windows user belongs to the local Administrators group.
 */
package com.zenritia.certifio.manager.utils;

import com.zenritia.consigno.sdk.core.SDKUtils;
import com.sun.security.auth.module.NTSystem;

import org.apache.commons.lang.StringUtils;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isWindows() {
        String rawOsName = System.getProperty("os.name");
        // A null or blank os.name becomes "unknown", which contains no "win" and yields false.
        String lowerCasedOsName = StringUtils.isNotBlank(rawOsName) ? rawOsName.toLowerCase() : "unknown";
        return lowerCasedOsName.indexOf("win") >= 0;
    }

    /**
     * Reads the group SIDs of the current logon session through NTSystem; any non-Windows OS
     * returns false without that call.
     */
    public static boolean isAdmin() {
        if (SDKUtils.IS_OS_WIN) {
            // S-1-5-32-544 is the well-known SID of the local Administrators group
            final String[] groups = new NTSystem().getGroupIDs();
            for (final String group : groups) {
                if (group.equals("S-1-5-32-544")) {
                    return true;
                }
            }
        }
        return false;

    }
}
