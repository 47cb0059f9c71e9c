// Stand-in for com.entrust.toolkit.JniInitializer of the Entrust Java Toolkit (not served). The CAPI
// store stand-in (capi.CertStore) is a file, so no native library is loaded.
package com.entrust.toolkit;

/**
 * Loads the native CAPI bridge.
 */
public final class JniInitializer {

	private static volatile boolean capiInitialized;

	private JniInitializer() {
	}

	public static boolean isCapiInitialized() {
		return capiInitialized;
	}

	/**
	 * @param libraryPath the native library's path (not loaded by the stand-in)
	 */
	public static void initializeCapi(String libraryPath) {
		capiInitialized = true;
	}
}
