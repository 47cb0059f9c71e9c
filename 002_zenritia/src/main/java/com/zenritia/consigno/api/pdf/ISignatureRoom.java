/*
 * Contract for keeping a signature preparation between steps: startProcess stores it under a
 * returned ID that getProcess, endProcess and close then take. getOutputStream may swap the stream
 * the output is written to.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PdfSignatureAppearance;

import java.io.File;
import java.io.OutputStream;

public interface ISignatureRoom {
	void prepare(PdfSignatureAppearance anAppearance) throws Exception;
	String startProcess(PdfSignaturePreparation prep) throws Exception;
	void endProcess(String aProcessID, OutputStream anOutputStream) throws Exception;
	PdfSignaturePreparation getProcess(String aProcessID) throws Exception;
	
	File getTmpFile();
	OutputStream getOutputStream(OutputStream anOutputStream);
	void close(String aProcessID);
}
