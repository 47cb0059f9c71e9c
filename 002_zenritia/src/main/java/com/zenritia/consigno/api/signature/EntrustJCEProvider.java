/*
 * Initializes the Entrust toolkit once per JVM, first registering the JNI CAPI native library on
 * Windows, named jnicapi_64 on a 64-bit JVM and jnicapi_32 otherwise.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.utils.ApiUtils;
import com.zenritia.consigno.api.utils.EntrustUtils;

import java.util.Collections;

public class EntrustJCEProvider {

	private static boolean isInitialized = false;
	private EntrustJCEProvider() {}

	public static void init()
	{
		if(isInitialized)
			return;

		if(ApiUtils.isRunningOnWindows())
		{
			String jniCapiDllName = "jnicapi_32";
			if(System.getProperty("sun.arch.data.model").equals("64"))
				jniCapiDllName = "jnicapi_64";

			NativeLibLoader.registerDll(jniCapiDllName, Collections.singletonList("JNI_CAPI_DLL_PATH"));
		}

		EntrustUtils.initialize(false);
		// The flag reflects the toolkit's own state, so a failed initialization is tried again on
		// the next call.
		isInitialized = EntrustUtils.isInitialized();
	}
}
