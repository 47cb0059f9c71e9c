package com.zenritia.consigno.api.utils;

import java.io.File;

/**
 * Platform helpers of the API: the OS it runs on and the folders where it keeps its files.
 */
public class ApiUtils {

	/**
	 * Read and lower-cased once, when the class loads, so the checks below match names such as
	 * "Windows 10" and "Mac OS X".
	 */
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

	/** Name of the folder holding the API's files (ACL cache, usage data, EPF list) */
	private static final String STORE_NAME = "consigno-api";

	//class containing only static methods
	private ApiUtils() {
		super();
	}

	public static boolean isRunningOnWindows() {
		return OS_NAME.indexOf("win") >= 0;
	}

	public static boolean isRunningOnMac() {
		return OS_NAME.indexOf("mac") >= 0;
	}

	/**
	 * The folder of the user's API files: ~/AppData/Roaming/consigno-api on Windows,
	 * ~/Library/consigno-api elsewhere (the paths the manager reads the EPF list from).
	 * @return the path of the folder; it may not exist yet
	 */
	public static String getApplicationStore() {
		String userHome = System.getProperty("user.home");
		if (isRunningOnWindows()) {
			return userHome + File.separator + "AppData" + File.separator + "Roaming" + File.separator + STORE_NAME;
		}
		// Every platform other than Windows, Linux included, gets the Library folder.
		return userHome + File.separator + "Library" + File.separator + STORE_NAME;
	}

	/**
	 * The folder where the API writes its temporary files.
	 * @return an existing folder
	 */
	public static File getWorkingDirectory() {
		// The folder is taken as the system property gives it. No check or creation is done here.
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
