/*
 * In-memory stream with an optional file name, which getInputStream sets from Content-Disposition;
 * the name stays null otherwise.
 */
package com.zenritia.consigno.sdk.core.utils;

import java.io.ByteArrayInputStream;

public class FileByteArrayInputStream extends ByteArrayInputStream {

	private String fileName;

	public FileByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
