/*
 * On Windows, makes sure the toolkit's CAPI native layer is initialised, loading jnicapi.dll from
 * the dll folder under the working directory when it is not. On any other OS it returns false.
 */
package com.zenritia.certifio.manager.utils;

import com.entrust.toolkit.JniInitializer;
import com.zenritia.consigno.sdk.core.SDKUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

public class JniCapiUtils {

	private static Logger logger = LoggerFactory.getLogger(JniCapiUtils.class);

	private static String DLL_LOCATION = "file:dll/jnicapi.dll";

	public static boolean initializeCapi() {

		boolean isCapiInitialized = false;
		if (SDKUtils.IS_OS_WIN) {
			try {
				isCapiInitialized = JniInitializer.isCapiInitialized();
				if (!isCapiInitialized) {
					File jnidll = ResourceUtils.getFile(DLL_LOCATION);
					JniInitializer.initializeCapi(jnidll.getAbsolutePath());
				}
			} catch (Throwable e) {
				logger.error("An error occurred while initializing JNI Capi Dll", e);
			} finally {
				// The state is queried again in finally, so the result reports the real state even
				// when loading threw.
				isCapiInitialized = JniInitializer.isCapiInitialized();
			}
		}
		return isCapiInitialized;
	}
}
