/*
 * Persists a signature preparation as a serialized file in a store folder so it can be read back
 * by ID, and holds the signed output in memory until endProcess copies it out. The process ID is
 * fixed in the constructor, so every startProcess on one instance writes the same file and returns
 * the same ID. getOutputStream gives the signer the buffer in place of the caller's stream.
 * Caller-supplied names pass through resolveInStore, which accepts only a bare file name.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PdfSignatureAppearance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;

public class OnDiskExternalSignatureRoom implements ISignatureRoom {
	private transient String processId;
	private transient File tmpFile;
	
	private final File storeFolder;
	private PdfSignaturePreparation prep;
	private final ByteArrayOutputStream buffer;
	
	private OutputStream originalBuffer;
	
	
	public OnDiskExternalSignatureRoom(final File aStore) {
		this.storeFolder = aStore;
		
		if(!this.storeFolder.exists()) {
			this.storeFolder.mkdirs();
		}
		
		this.buffer = new ByteArrayOutputStream();
		this.processId = UUID.randomUUID().toString();
		// The temporary PDF sits in the store beside the serialized preparation, named by the same
		// ID plus ".pdf", which is the name close deletes.
		this.tmpFile = new File(aStore, this.processId+".pdf");
	}
	
	@Override
	public String startProcess(PdfSignaturePreparation prep) throws Exception {
		File out = new File(this.storeFolder, this.processId);
		FileOutputStream stream = new FileOutputStream(out);
		// PdfSignaturePreparation has to be Serializable for this to succeed.
		SerializationUtils.serialize(prep, stream);
		IOUtils.closeQuietly(stream);
		
		return this.processId;
	}

	@Override
	public void endProcess(String aProcessID, OutputStream anOutputStream) throws Exception {
		FileUtils.deleteQuietly(resolveInStore(aProcessID));
		
		if(anOutputStream != null){
			 // Copies everything the signer wrote into the buffer. A null stream skips the copy,
			 // but the stored preparation is still deleted.
			 IOUtils.copy(new ByteArrayInputStream(buffer.toByteArray()), anOutputStream);
		}
	}
	
	
	@Override
	public PdfSignaturePreparation getProcess(String aProcessID) throws Exception {
		File in = resolveInStore(aProcessID);
		FileInputStream stream = new FileInputStream(in);
		PdfSignaturePreparation prep = (PdfSignaturePreparation) SerializationUtils.deserialize(stream);
		IOUtils.closeQuietly(stream);
		
		return prep;
	}
	
	@Override
	public OutputStream getOutputStream(OutputStream anOutputStream) {
		this.originalBuffer = anOutputStream;
		return this.buffer;
	}

	@Override
	public void prepare(PdfSignatureAppearance anAppearance) throws Exception {
		// Nothing to set on the appearance: the signer writes the finished document to the stream
		// that getOutputStream returns, the same buffer that endProcess copies from.
	}

	@Override
	public File getTmpFile() {
		return this.tmpFile;
	}

	@Override
	public void close(String aProcessID) {
		FileUtils.deleteQuietly(resolveInStore(aProcessID+".pdf"));
	}
	
	private File resolveInStore(final String aName) {
		// Example: "abc" resolves to storeFolder/abc. "../x" or "a/b" are rejected because
		// File.getName keeps only the last path segment, which then differs from the input.
		if (aName == null || aName.length() == 0 || ".".equals(aName) || "..".equals(aName)
				|| !new File(aName).getName().equals(aName)) {
			throw new IllegalArgumentException("Invalid process ID: " + aName);
		}
		return new File(this.storeFolder, aName);
	}
}
