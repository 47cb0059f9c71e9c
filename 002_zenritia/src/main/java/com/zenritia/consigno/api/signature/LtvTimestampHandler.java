/*
 * Stamps a PDF with a document time-stamp in one pass. The constructor loads the PDF.
 * applyDocTimestamp then opens a signing stamper, reserves room for the token and hashes every
 * byte outside that room. It asks the TSA client for a token over that hash and writes the token
 * into the room. Whatever happens, applyDocTimestamp ends by closing the output and the PDF.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.zenritia.com.lowagie.text.pdf.PdfDocumentTimestamp;
import com.zenritia.consigno.api.pdf.PdfFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Appends a document time-stamp (an ETSI.RFC3161 signature of type DocTimeStamp) to a PDF, as an
 * incremental update that leaves the existing signatures and validation data untouched.
 */
public class LtvTimestampHandler
{
	private final PdfFile pdfFile;
	private final OutputStream out;
	private final TSAClient tsaClient;
	private boolean closed = false;

	/**
	 * Opens a FileInputStream on the file and hands it to the stream constructor.
	 */
	public LtvTimestampHandler(File aPdfFile, OutputStream anOutput, TSAClient aTsaClient) throws Exception
	{
		this(new FileInputStream(aPdfFile), anOutput, aTsaClient);
	}

	public LtvTimestampHandler(InputStream anInput, OutputStream anOutput, TSAClient aTsaClient) throws Exception
	{
		pdfFile = new PdfFile(anInput);
		out = anOutput;
		tsaClient = aTsaClient;
	}

	/**
	 * Writes the time-stamped document to the output, then closes the handler and the output.
	 */
	public void applyDocTimestamp() throws Exception
	{
		try
		{
			// The '\0' version keeps the PDF's own version, and the true flag appends the
			// signature as an incremental update.
			PdfStamper stamper = PdfStamper.createSignature(pdfFile.getPdfReader(), out, '\0', null, true);
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfDocumentTimestamp.ETSI_RFC3161);
			dic.put(PdfName.TYPE, new PdfName("DocTimeStamp"));
			appearance.setCryptoDictionary(dic);

			// the token is written hex-encoded, between the two delimiters
			int contentEstimated = tsaClient.getTokenSizeEstimate() + 4096;
			Map<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
			// Each token byte takes two hex characters, plus two for the delimiters: an estimate
			// of 4000 gives 8096 bytes and 16194 reserved characters.
			exclusions.put(PdfName.CONTENTS, contentEstimated * 2 + 2);
			// preClose fixes the byte ranges, so it has to run before getRangeStream and before
			// close.
			appearance.preClose(exclusions);

			MessageDigest digest = tsaClient.getMessageDigest();
			InputStream rangeStream = appearance.getRangeStream();
			byte[] buffer = new byte[8192];
			int read;
			// Hashes the whole file except the reserved Contents value.
			while ((read = rangeStream.read(buffer)) > 0)
			{
				digest.update(buffer, 0, read);
			}
			byte[] token = tsaClient.getTimeStampToken(null, digest.digest());
			// A larger token would not fit in the room reserved by preClose.
			if (token.length > contentEstimated)
			{
				throw new IllegalStateException("Time-stamp token too large: " + token.length + " vs. " + contentEstimated);
			}

			// Padding with zero bytes keeps the hex string exactly the length reserved by
			// preClose.
			byte[] contents = new byte[contentEstimated];
			System.arraycopy(token, 0, contents, 0, token.length);
			PdfDictionary update = new PdfDictionary();
			update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
			appearance.close(update);
		}
		finally
		{
			// Runs on failure too, so the output and the PDF are closed even when signing throws.
			close();
		}
	}

	public void close()
	{
		IOUtils.closeQuietly(out);
		pdfFile.close();
		closed = true;
	}

	public boolean isClosed()
	{
		return closed;
	}
}
