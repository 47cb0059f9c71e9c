/*
 * Contract for keeping processes by id together with one work file per id; copyFinalWorkFile
 * streams that work file to a caller and both stores shown then drop the process.
 */
package com.zenritia.consigno.sdk.core.process;

import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.io.File;
import java.io.OutputStream;

public interface IProcessStore {

	IProcess getProcess(String aProcessId) throws SdkException;

	void store(String aProcessId, IProcess aProcess) throws SdkException;
	
	File createWorkFile(String aProcessId, String anExtension) throws SdkException;

	void copyFinalWorkFile(String aProcessId, String anExtension, OutputStream anOutputStream) throws SdkException;

}
