package com.zenritia.consigno.sdk.core;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SDKUtils {

    /**
     * Both values are read once at class load. If sun.arch.data.model is missing, which can happen
     * on some JVMs, class initialization fails with a NullPointerException.
     */
    public static final String OS = System.getProperty("os.name").toLowerCase();
    public static final String ARCH = System.getProperty("sun.arch.data.model").toLowerCase();

    public static final String OS_WIN = "win";

    public static final boolean IS_OS_WIN = OS.indexOf("win") >= 0;
    public static final boolean IS_OS_MAC = OS.indexOf("mac") >= 0;

    private static final Logger logger = LoggerFactory.getLogger(SDKUtils.class);

    /**
     * Uses APPDATA, falling back to TEMP. If neither is set, the parent is null and the folder
     * resolves against the working directory. A failure to create it is only logged, so callers
     * may receive a folder that does not exist.
     */
    public static final File getRootConfigurationFolder() {

        String appDataPath = System.getenv("APPDATA");
        if (appDataPath == null) {
            appDataPath = System.getenv("TEMP");
        }
        final File repo = new File(appDataPath, "AppVendor");
        if (!repo.exists()) {
            if (!repo.mkdirs()) {
                logger.warn("Cannot create folder " + repo.getAbsolutePath());
            }
        }
        return repo;
    }

    public static final File getNativeLibsFolder() {
        final File repo = SDKUtils.getRootConfigurationFolder();
        final File nativeLibs = new File(repo, "native");
        if (!nativeLibs.exists()) {
            if (!nativeLibs.mkdirs()) {
                logger.warn("Cannot create folder " + nativeLibs.getAbsolutePath());
            }
        }
        return nativeLibs;
    }

    /**
     * Returns the 'CSA_SIGNATURE_KEY' setting which is used to generate event
     * signatures.
     *
     * @return the key used to do event signing
     */
    public static final String getSignatureKey() {
        String signatureKey = getSysProperty("CSA_SIGNATURE_KEY");
        return signatureKey;
    }

    /**
     * Retrieve the working directory.
     * <p>
     * If the 'CSA_WORKING_DIR' setting is not set, defaults to the root
     * configuration folder with subfolder {@code wrk}.
     *
     * @return the working directory
     */
    public static final File getWorkingDir() {
        String workingDir = getSysProperty("CSA_WORKING_DIR");

        if (StringUtils.isBlank(workingDir)) {
            workingDir = new File(SDKUtils.getRootConfigurationFolder(), "wrk").getAbsolutePath();
        }

        final File folder = new File(workingDir);

        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                logger.warn("Cannot create folder " + folder.getAbsolutePath());
            }
        }

        return folder;
    }

    /**
     * Return the process store location. It is either read from the 'CSA_PROCESS_STORE'
     * setting or set to the {@code cache/ext} subfolder of the working directory.
     *
     * @return the process store folder
     */
    public static final File getProcessStore() {
        // Precedence is CSA_PROCESS_STORE, then CSA_WORKING_DIR plus cache/ext, then
        // <root>/wrk/cache/ext. Unlike getWorkingDir, this fallback does not create wrk first, but
        // mkdirs creates the whole path.
        String dir = getSysProperty("CSA_PROCESS_STORE");

        if (StringUtils.isBlank(dir)) {
            dir = getSysProperty("CSA_WORKING_DIR");

            if (StringUtils.isBlank(dir)) {
                dir = new File(SDKUtils.getRootConfigurationFolder(), "wrk").getAbsolutePath();
            }

            dir = dir + File.separator + "cache" + File.separator + "ext";
        }

        final File folder = new File(dir);

        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                logger.warn("Cannot create folder " + folder.getAbsolutePath());
            }
        }

        return folder;
    }

    /**
     * A blank system property falls back to the environment variable of the same name. The result
     * can still be null or blank.
     */
    public static final String getSysProperty(String aKey) {
        String value = System.getProperty(aKey);
        if (StringUtils.isBlank(value)) {
            value = System.getenv(aKey);
        }
        return value;
    }

    private SDKUtils() {
    }
}
