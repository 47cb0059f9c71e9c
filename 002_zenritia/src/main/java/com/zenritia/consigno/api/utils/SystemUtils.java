package com.zenritia.consigno.api.utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemUtils.class.getName());
	
	//class containing only static methods
	private SystemUtils() {
		super();
	}

	/**
	 * Sets new java library path and forces classloader to reinitialize it.
	 * @param path
	 * @throws Exception
	 */
	public static void setLibraryPath(String path) throws Exception {
		LOGGER.debug("Setting library path with: "+path);
		System.setProperty("java.library.path", path);
		// The JVM caches java.library.path when it starts, so changing the property alone does not
		// affect later System.loadLibrary calls until the class loader's cached paths are rebuilt.
		forceClassLoaderPathsInit();
	}

	/**
	 * Use this to add a new library in java library path to look for.
	 * @param aFilePath Directory path or file path
	 * @throws Exception
	 */
	public static void addLibraryPath(String aFilePath) throws Exception {
		File file = new File(aFilePath);
		// Either a directory or a single file is accepted, but it must exist when this is called.
		if (!file.exists()) {
            throw new IllegalArgumentException("File not found: " + aFilePath);
		}

		try {
			String javaLibraryPath = System.getProperty("java.library.path");
			// The new entry is put first, so it is searched before every directory already on the
			// path.
			setLibraryPath(aFilePath + File.pathSeparator + javaLibraryPath);
		} catch (Exception e) {
			LOGGER.error("Failed to add the path '" + aFilePath + "' to java library path.", e);
			throw e;
		}
	}

	/**
	 * Finds a resource pointed by property "java.library.path"
	 * @param aResourceName Resource file name
	 * @return Resource's file
	 */
	public static File findResourceFromLibraryPath(String aResourceName) {
		final File resourceFile = findResource(aResourceName, "java.library.path");
		return resourceFile;
	}

	/**
	 * Find a resource and returns corresponding file.
	 * @param aResourceName Resource file name
	 * @param aJavaSystemPropertyKeyName Property name from System to find paths
	 * @return Resource's file
	 */
	private static File findResource(String aResourceName, String aJavaSystemPropertyKeyName) {
		final String javaSystemProperty = System.getProperty(aJavaSystemPropertyKeyName);
		LOGGER.info("Looking for: "+aResourceName+" in "+aJavaSystemPropertyKeyName+": "+javaSystemProperty);
		final String pathSeparator = System.getProperty("path.separator");
		// The property value is split as a regular expression. A separator of ":" or ";" has no
		// special meaning, so the split is literal. If the property is unset, this line throws
		// NullPointerException.
		final String[] resourcesPaths = javaSystemProperty.split(pathSeparator);
		final File resourceFile = browseResourcePath(aResourceName, resourcesPaths);
		return resourceFile;
	}

	/**
	 * Scans resource paths and finds the given resource
	 * @param aResourceName Resource file name
	 * @param aResourcesPaths Resources paths array of string
	 * @return Resource's file
	 */
	private static File browseResourcePath(String aResourceName, String[] aResourcesPaths) {
		File resourceFile;
		// Names are compared without case, so "Lib.DLL" matches "lib.dll".
		final IOFileFilter fileFilter = FileFilterUtils.nameFileFilter(aResourceName, IOCase.INSENSITIVE);

		//Scanning resource directories
		for (final String resourcePath : aResourcesPaths) {
			LOGGER.debug("SystemUtils browseResourcePath: "+resourcePath);
			resourceFile = new File(resourcePath);

			if(resourceFile.isDirectory()) {
				LOGGER.debug("SystemUtils scan directory...");
				// Directories are searched recursively at every depth. The first match in
				// iteration order is returned, and that order is not guaranteed to be sorted.
				final Collection<File> files = FileUtils.listFiles(resourceFile, fileFilter, TrueFileFilter.INSTANCE);
				for (final File file : files) {
					if (file.getName().equalsIgnoreCase(aResourceName)) {
						LOGGER.debug(aResourceName + " found!");
			            return file;
	               	}
				}
				
			} else if(resourceFile.getName().equalsIgnoreCase(aResourceName)) {
				LOGGER.debug(aResourceName + " found!");
				return resourceFile;
			}
		}

		// Returns null when no path entry holds the resource.
		resourceFile = null;
		return resourceFile;
	}

	private static void forceClassLoaderPathsInit() throws IllegalAccessException, NoSuchFieldException{
		//force classloader load library paths
		try {
			Method initLibPaths = ClassLoader.class
					.getDeclaredMethod("initLibraryPaths");
			initLibPaths.setAccessible(true);
			initLibPaths.invoke(null);
		} catch (Exception e) {
			// This is the fallback when initLibraryPaths is not declared. Clearing sys_paths makes
			// ClassLoader read java.library.path again on the next native library load. If this
			// field is missing too, NoSuchFieldException reaches the caller.
			final Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
			fieldSysPath.setAccessible(true);
			fieldSysPath.set(null, null);
		}
	}
}
