/*
 * File input stream that also keeps the opened file's last path segment, so callers can recover a
 * name for streams opened from paths.
 */
package com.zenritia.consigno.sdk.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CustomFileInputStream extends FileInputStream {
	
	private final String fileName;

	public CustomFileInputStream(File file) throws FileNotFoundException {
		super(file);
		this.fileName = file.getName();
	}

	public String getFileName() {
		return fileName;
	}

}
