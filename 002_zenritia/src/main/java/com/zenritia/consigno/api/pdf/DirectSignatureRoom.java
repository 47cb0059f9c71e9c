/*
 * Keeps signature preparations in an in-memory map keyed by random UUIDs, so a process can only be
 * resumed through the same instance. The caller's output stream is passed through unchanged, and
 * prepare does nothing. The temporary PDF path is chosen once in the working directory, and close
 * deletes it whatever ID it is given.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.zenritia.consigno.api.utils.ApiUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class DirectSignatureRoom implements ISignatureRoom {
	
	private final Map<String, PdfSignaturePreparation> cache = new HashMap<String, PdfSignaturePreparation>();
	private transient File tmpFile;
	
	public DirectSignatureRoom() {
		this.tmpFile = new File(ApiUtils.getWorkingDirectory(), UUID.randomUUID().toString() + ".pdf");
	}
	

	@Override
	public String startProcess(PdfSignaturePreparation prep) {
		String id = UUID.randomUUID().toString();
		this.cache.put(id, prep);
		
		return id;
	}
	
	@Override
	public PdfSignaturePreparation getProcess(String aProcessID) {
		return this.cache.get(aProcessID);
	}

	@Override
	public void endProcess(String aProcessID, OutputStream anOutputStream) {
		// The stream argument is ignored: the signer has already written straight to the caller's
		// stream, which getOutputStream returned unchanged.
		cache.remove(aProcessID);
	}
	
	@Override
	public OutputStream getOutputStream(OutputStream anOutputStream) {
		return anOutputStream;
	}

	@Override
	public void prepare(PdfSignatureAppearance anAppearance) throws Exception {
		
	}
	
	@Override
	public File getTmpFile() {
		return this.tmpFile;
	}

	@Override
	public void close(String aProcessID) {
		FileUtils.deleteQuietly(this.tmpFile);
	}
}
