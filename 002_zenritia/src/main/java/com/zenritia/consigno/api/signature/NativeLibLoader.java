/*
 * Loads a native library by name, first from java.library.path and, if that fails, by finding the
 * matching .dll file and loading it again from that file's folder. The search tries the class
 * loader's resources, then a list of system properties that hold folder paths, then the Eclipse
 * FileLocator reached through reflection. The first source that yields a file wins, and that
 * file's folder goes to SystemUtils.setLibraryPath before the second System.loadLibrary call. Any
 * failure in that second phase ends in an IllegalStateException.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.utils.SystemUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeLibLoader {
	
	private static final Logger log = LoggerFactory.getLogger(NativeLibLoader.class);
	
	public static void registerDll(String dllName) {
		// An empty failover list leaves only the classpath and Eclipse lookups for the fallback
		// search.
		registerDll(dllName, Collections.<String>emptyList());
	}
	
	public static void registerDll(String dllName, List<String> pathEnvVarFailovers) {
		try {
			log.info("Attempting to load {} from java.library.path {}", dllName, System.getProperty("java.library.path"));
			System.loadLibrary(dllName);
			
		} catch (Throwable e) {
			log.warn("DLL {} not found in java.library.path", dllName);
			search(dllName, pathEnvVarFailovers);
		}
	}
	
	private static void search(String dllName, List<String> pathEnvVars) {
		// The bare name goes to System.loadLibrary, but file lookups need the Windows file name,
		// so "foo" is searched as "foo.dll".
		String dllFilename = dllName + ".dll";
		try {
			// Search DLL in Classpath
			File dllFile = findInClasspath(dllFilename);
			
			// Search DLL using PathEnvVar failover list
			for (String pathEnvVar : pathEnvVars) {
				// Once a property has produced a file, later properties are skipped, so the first
				// property in the list that resolves wins.
				if (dllFile == null) {
					try {
						dllFile = findInPathEnvVar(dllFilename, pathEnvVar);
					} catch (Exception e) {
						log.warn("DLL {} not found using system property {}", dllFilename, pathEnvVar, e);
					}
				}
			}
			
			// Search DLL in Eclipse Classpath (when searching in filesystem fails)
			if (dllFile == null) {
				dllFile = findInEclipseResources(dllFilename);
			}

			// If every source returned null, this line throws, and the catch below reports it as
			// an IllegalStateException.
			String dllFolderPath = dllFile.getParentFile().getAbsolutePath();
			SystemUtils.setLibraryPath(dllFolderPath);
			System.loadLibrary(dllName);
			log.info("DLL loaded {}", dllName);

		} catch (Exception e) {
			log.error("Unable to load {}", dllFilename, e);
			throw new IllegalStateException(dllFilename + " not found");
		}
	}
	
	private static File findInClasspath(String dllFilename) {
		log.info("Search DLL {} in classpath", dllFilename);
		URL dllUrl = NativeLibLoader.class.getClassLoader().getResource(dllFilename);
		// FileUtils.toFile returns null for a null URL or for a URL that is not a file: URL, such
		// as a resource inside a jar.
		File dll = FileUtils.toFile(dllUrl);
		if (dll != null && dll.exists()) {
			log.info("DLL {} found in classpath", dllFilename);
		}
		
		return dll;
	}
	
	/**
	 * Property names are read as system properties, not environment variables; a blank value or a
	 * missing file throws, and search then moves on to the next source.
	 */
	private static File findInPathEnvVar(String dllFilename, String pathEnvVar) throws Exception {
		String dllPath = System.getProperty(pathEnvVar);
		File dll;
		if (StringUtils.isNotBlank(dllPath)) {
			dll = new File(dllPath, dllFilename);
			if (!dll.exists()) {
				throw new Exception("Unable to find the " + dllFilename + " in System Property " + pathEnvVar + ": " + dllPath);
			}
			log.info("DLL {} found using system property {}: {}", dllFilename, pathEnvVar, dllPath);
		} else {
			throw new Exception("Unable to find " + dllFilename);
		}
		
		return dll;
	}
	
	private static File findInEclipseResources(String dllFilename) {
		log.info("Search DLL {} in Eclipse plugins classpath ", dllFilename);
		URL dllUrl = NativeLibLoader.class.getClassLoader().getResource(dllFilename);
		File dll = null;
		try {
			// The Eclipse runtime is looked up by name so it is not needed at compile time;
			// outside Eclipse, Class.forName throws, the error is logged, and null is returned.
			Class<?> fileLocatorClass = Class.forName("org.eclipse.core.runtime.FileLocator");
			Method resolveMethod = fileLocatorClass.getMethod("resolve", new Class[] {URL.class});
			// resolve is static, hence the null target; it turns a bundle-relative URL into one
			// that FileUtils.toFile can map to a file.
			URL resolvedUrl = (URL) resolveMethod.invoke(null, dllUrl);
			dll = FileUtils.toFile(resolvedUrl);
			if (dll != null && dll.exists()) {
				log.info("DLL {} found in Eclipse plugins classpath", dllFilename);
			}
		} catch (Exception e) {
			log.error("Failed finding {} in Eclipse plugins classpath", dllFilename, e);
		}
		return dll;
	}
}
