/*
 * Windows and macOS helpers for the EESP desktop software. On Windows, it finds the EESP
 * executable from a registry file association and starts it with a login switch and a profile
 * path. It reads the EESP version from the registry or from a DLL's version resource. On the user
 * side, it records used .epf paths in a preferences file (Mac only) and in a list file.
 * getErrorCode pulls the error code out of a toolkit exception's root cause.
 */
package com.zenritia.certifio.manager.utils;

import com.entrust.toolkit.exceptions.EntrustPKIXCMPException;
import com.zenritia.certifio.manager.config.SystemConstants;
import com.zenritia.consigno.api.utils.WinRegistry;
import com.zenritia.consigno.sdk.core.SDKUtils;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.Executor;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntrustUtils {

    private static Logger logger = LoggerFactory.getLogger(EntrustUtils.class);

    private static final String EESP_DLL_WIN = "C:\\Program Files (x86)\\Common Files\\Entrust\\ESP\\eeversn.dll";
    private static final String ECAW_DLL_WIN = "C:\\Program Files (x86)\\Common Files\\Entrust\\ECAW\\eeversn.dll";
    private static final String VERSION = "version";
    private static final String SOFTWARE_ENTRUST_ESP = "Software\\Entrust\\ESP";

    private static String ENTRUST_OPEN_CMD = "SOFTWARE\\Classes\\Entrust.EPF.File\\shell\\Open\\command";

    /**
     * Takes the text between the first two double quotes of the association's default value.
     * Example: "\"C:\\App\\x.exe\" \"%1\"" yields C:\App\x.exe. A value with no quotes makes
     * substring throw.
     */
    public static String getEESPExe() throws Exception {
        String value = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, ENTRUST_OPEN_CMD, "");
        int lBound = value.indexOf('"') + 1;
        int rBound = value.indexOf('"', lBound);

        String espLoginCommand = value.substring(lBound, rBound);
        return espLoginCommand;
    }

    public static void execEESPLogin(final String aPath) throws Exception {
        if (!SDKUtils.IS_OS_WIN) throw new UnsupportedOperationException("OS not supported");

        CommandLine cmdline = new CommandLine(getEESPExe());

        // The switch is added with quoting turned off, so it is passed exactly as "/l". The path
        // uses default handling, so a path with spaces is quoted.
        cmdline.addArgument("/l", false);
        cmdline.addArgument(aPath);

        logger.debug("EESP Login Command: " + cmdline.toString());

        Executor exec = new DefaultExecutor();

        // Blocks until the started process exits.
        int exitValue = exec.execute(cmdline);
        if (exitValue != 0) {
            //process creation failed.
            throw new IllegalStateException("Error creating process. Last error: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    /**
     * Returns null, after a warning, when the registry read fails through reflection.
     */
    public static String getEESPVersionFromRegistry() {
        try {
            return WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, SOFTWARE_ENTRUST_ESP, VERSION);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            logger.warn("failed to get the EESP version in registry", e);
        }
        return null;
    }

    /**
     * Prefers the ECAW DLL when that file exists and otherwise uses the ESP path without checking
     * it. Any failure along the way is logged and returns null.
     */
    public static String getEESPVersionFromDll() {
        String filePath = null;

        try {

            Path dllPath = Paths.get(ECAW_DLL_WIN);
            if (Files.exists(dllPath)) {
                filePath = ECAW_DLL_WIN;
            } else {
                filePath = EESP_DLL_WIN;
            }
            IntByReference dwDummy = new IntByReference();
            dwDummy.setValue(0);

            // Size in bytes of the file's version resource; dwDummy only receives an unused
            // handle.
            int versionlength = Version.INSTANCE.GetFileVersionInfoSize(filePath, dwDummy);

            byte[] bufferarray = new byte[versionlength];
            Pointer lpData = new Memory(bufferarray.length);
            PointerByReference lplpBuffer = new PointerByReference();
            IntByReference puLen = new IntByReference();

            Version.INSTANCE.GetFileVersionInfo(filePath, 0, versionlength, lpData);
            // The root block "\\" selects the fixed file-info structure that holds the numeric
            // version.
            Version.INSTANCE.VerQueryValue(lpData, "\\", lplpBuffer, puLen);

            VerRsrc.VS_FIXEDFILEINFO lplpBufStructure = new VerRsrc.VS_FIXEDFILEINFO(lplpBuffer.getValue());
            lplpBufStructure.read();

            int v1 = lplpBufStructure.dwFileVersionMS.intValue() >> 16;
            int v2 = lplpBufStructure.dwFileVersionMS.intValue() & 0xffff;
            int v3 = lplpBufStructure.dwFileVersionLS.intValue() >> 16;
            int v4 = lplpBufStructure.dwFileVersionLS.intValue() & 0xffff;
            return String.valueOf(v1) + "." + String.valueOf(v2) + "." + String.valueOf(v3) + "." + String.valueOf(v4);

        } catch (Exception e) {

            logger.warn("An error has occurred to get the EESP version from DLL from file path [{}]", filePath, e);
            return null;

        }

    }

    public static void updateLastUsedEpf(final String anEpfPath) throws Exception {

        if (SDKUtils.IS_OS_MAC) {
            String value = "file:///" + anEpfPath;

            File consignoPrefFile = new File(getConsignoPrefsPath());
            if (consignoPrefFile.exists()) {
                Properties props = new Properties();
                props.load(new FileInputStream(consignoPrefFile));
                props.setProperty("cert.lastUsed", value);
                props.store(new FileOutputStream(consignoPrefFile), null);
            } else {
                consignoPrefFile.getParentFile().mkdirs();
                Properties props = new Properties();
                props.setProperty("cert.lastUsed", value);
                props.store(new FileOutputStream(consignoPrefFile), null);
            }
        }
    }

    /**
     * Keeps each path at most once by exact string match, appending it to the list file, which is
     * created with its folders when absent. I/O errors surface as IllegalStateException.
     */
    public static void updateKnownEpfList(final String anEpfPath) {
        File epfFileList = new File(getConsignoEpfListFilePath());
        logger.debug("Epf list file= " + getConsignoEpfListFilePath() + "[" + epfFileList.exists() + "]");

        if (!epfFileList.exists()) {
            epfFileList.getParentFile().mkdirs();
            try (FileWriter fw = new FileWriter(epfFileList, false); BufferedWriter output = new BufferedWriter(fw)) {
                output.append(anEpfPath);
                output.newLine();
            } catch (IOException e) {
                throw new IllegalStateException("Problem while creating epf list file.", e);
            }
        } else {
            List<String> epfPathList = new ArrayList<>();

            try (FileReader fr = new FileReader(epfFileList); BufferedReader br = new BufferedReader(fr)) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Empty lines are skipped, so they never count as a stored path.
                    if (line.length() > 0) {
                        epfPathList.add(line);
                    }
                }
                if (epfPathList.contains(anEpfPath)) {
                    return;
                }
                // If it's not already there, we append it and return
                try (FileWriter fw = new FileWriter(epfFileList, true); BufferedWriter output = new BufferedWriter(fw)) {
                    output.append(anEpfPath);
                    output.newLine();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Problem while updating epf list file.", e);
            }
        }
    }

    /**
     * Any OS other than macOS gets the Windows preferences path.
     */
    private static String getConsignoPrefsPath() {
        if (SDKUtils.IS_OS_MAC)
            return SystemConstants.MAC_CONSIGNO_PREFS_PATH;

        return SystemConstants.WINDOWS_CONSIGNO_PREFS_PATH;
    }

    /**
     * The test here is the reverse of the one in getConsignoPrefsPath: every OS other than Windows
     * gets the Mac list path.
     */
    private static String getConsignoEpfListFilePath() {
        if (!SDKUtils.IS_OS_WIN)
            return SystemConstants.MAC_CONSIGNO_EPF_LIST;

        return SystemConstants.WINDOWS_CONSIGNO_EPF_LIST;
    }

    /**
     * Returns null for a null input, for a root cause of any other type, or when the exception
     * carries no error message.
     */
    public static BigInteger getErrorCode(final Throwable anException) {
        if (anException == null) return null;
        Throwable rootCause = ExceptionUtils.getRootCause(anException);
        if (!(rootCause instanceof EntrustPKIXCMPException)) return null;
        EntrustPKIXCMPException entrustRootCause = (EntrustPKIXCMPException) rootCause;
        if (entrustRootCause.getErrorMessage() == null) return null;
        return entrustRootCause.getErrorMessage().getErrorCode();
    }
}
