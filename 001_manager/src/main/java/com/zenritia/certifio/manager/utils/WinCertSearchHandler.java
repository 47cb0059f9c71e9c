/*
 * Collects recently used EPF certificates on Windows from two sources in order: numbered registry
 * values under the current user, then the list file at SystemConstants.WINDOWS_CONSIGNO_EPF_LIST.
 * Paths to files that no longer exist are skipped. A failure in either source is logged and the
 * certificates found so far are kept, so a registry error does not stop the file from being read.
 */
package com.zenritia.certifio.manager.utils;

import com.zenritia.certifio.manager.config.SystemConstants;
import com.zenritia.certifio.manager.entities.Certificate;
import com.zenritia.certifio.manager.entities.DeviceType;
import com.zenritia.consigno.api.utils.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Utility class to find certificates on Windows system.
 *
 */
public class WinCertSearchHandler {

    private static final Logger logger             = LoggerFactory.getLogger(WinCertSearchHandler.class);
    /**
     * Registry key whose values profile0, profile1 and so on each hold an EPF file path.
     */
    private static final String LAST_USED_KEY_PATH = "Software\\Entrust\\ESP\\EELS\\Most Recently Used";
    private static final String PROFILE_PREFIX     = "profile";

    public List<Certificate> findMostRecentlyUsed() {

        final List<Certificate> certs = new ArrayList<>();

        try {

            // Indices are read from 0 upward until the first missing value. So with profile0 and
            // profile1 present and profile2 absent, a profile3 entry is never reached. Registry
            // entries are not checked against each other for duplicates.
            int i = 0;
            String value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, LAST_USED_KEY_PATH, PROFILE_PREFIX + i);
            while (value != null) {
                logger.debug("Found last used EPF " + value);
                File file = new File(value);
                if (file.exists()) {
                    certs.add(new Certificate(DeviceType.EPF, file));
                }

                i++;
                value = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, LAST_USED_KEY_PATH, PROFILE_PREFIX + i);
            }

        } catch (Exception e) {
            logger.error("An error occurred while browsing Win registry for most recently used certificates", e);
        }

        File epfFileList = new File(SystemConstants.WINDOWS_CONSIGNO_EPF_LIST);
        // Without a list file, only the registry results are returned.
        if (!epfFileList.exists()) {
            return certs;
        }

        try (FileReader fr = new FileReader(epfFileList); BufferedReader br = new BufferedReader(fr)) {

            String line = null;
            while ((line = br.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }

                File file = new File(line);
                if (!file.exists()) {
                    continue;
                }

                // A path from the list file is added only if an equal Certificate is not already
                // present, whether it came from the registry or an earlier line.
                Certificate cert = new Certificate(DeviceType.EPF, file);

                if (!certs.contains(cert)) {
                    certs.add(cert);
                }
            }
        } catch (Exception e) {
            logger.error("An error occurred while browsing " + SystemConstants.WINDOWS_CONSIGNO_EPF_LIST + " for most recently used certificates", e);
        }

        return certs;
    }
}
