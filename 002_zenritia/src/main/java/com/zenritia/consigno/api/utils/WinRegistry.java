package com.zenritia.consigno.api.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;

import standin.WindowsRegistry;

/**
 * Reads string values from the Windows registry (through JNA). There is no registry on other
 * platforms: values are read from its stand-in, {@link WindowsRegistry}, there.
 */
public class WinRegistry {

	/** The HKEY_CURRENT_USER hive */
	public static final int HKEY_CURRENT_USER = 0x80000001;

	/** The HKEY_LOCAL_MACHINE hive */
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	//class containing only static methods
	private WinRegistry() {
		super();
	}

	/**
	 * Read a string value from a registry key.
	 *
	 * @param hive HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE
	 * @param key the path of the key in the hive
	 * @param valueName the name of the value, "" for the key's default value
	 * @return the string value, or null when the key or the value is absent or not a string
	 * @throws IllegalArgumentException for an unknown hive
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static String readString(int hive, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The hive is checked before the platform, so an unknown hive throws on every platform.
		WinReg.HKEY root;
		if (hive == HKEY_CURRENT_USER) {
			root = WinReg.HKEY_CURRENT_USER;
		} else if (hive == HKEY_LOCAL_MACHINE) {
			root = WinReg.HKEY_LOCAL_MACHINE;
		} else {
			throw new IllegalArgumentException("hive=" + hive);
		}
		if (!ApiUtils.isRunningOnWindows()) {
			return WindowsRegistry.readString(hive == HKEY_CURRENT_USER ? "HKEY_CURRENT_USER" : "HKEY_LOCAL_MACHINE", key, valueName);
		}
		// Both are checked first, so an absent key or value gives null rather than an error from
		// the read.
		if (!Advapi32Util.registryKeyExists(root, key) || !Advapi32Util.registryValueExists(root, key, valueName)) {
			return null;
		}
		Object value = Advapi32Util.registryGetValue(root, key, valueName);
		// Only string values are returned. DWORD, binary and multi-string values give null.
		return value instanceof String ? (String) value : null;
	}
}
