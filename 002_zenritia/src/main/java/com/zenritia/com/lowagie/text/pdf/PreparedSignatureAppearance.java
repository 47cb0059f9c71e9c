package com.zenritia.com.lowagie.text.pdf;

import com.lowagie.text.pdf.ByteBuffer;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfSignatureAppearance;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * What finishing a pre-closed signature appearance needs, kept so that it can be stored: the file
 * the stamper wrote (PdfStamper.createSignature with a temporary file) and the place of the
 * /Contents hole in it. OpenPDF's PdfSignatureAppearance is not Serializable; in the run that
 * prepared the signature, close hands on to it, in a later run the contents are written into the
 * file directly.
 */
public class PreparedSignatureAppearance implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Captures the four numbers of a /ByteRange array.
	 */
	private static final Pattern BYTE_RANGE = Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]");

	/**
	 * Null after being read back, which sends close to write into the file directly.
	 */
	private transient PdfSignatureAppearance appearance;
	/**
	 * Absolute, so that a later run finds the file whatever its working directory.
	 */
	private final String file;
	private final long contentsPosition;
	private final int contentsLength;

	/**
	 * @param aPreClosedAppearance an appearance created with a temporary file and no output stream,
	 *            after preClose
	 */
	public PreparedSignatureAppearance(PdfSignatureAppearance aPreClosedAppearance) {
		this.appearance = aPreClosedAppearance;
		this.file = aPreClosedAppearance.getTempFile().getAbsolutePath();
		try {
			// The space reserved for /Contents is still blank, so the file cannot be parsed as a
			// PDF yet: the prepared signature is the one whose /ByteRange ends at the end of the file.
			final String content = new String(Files.readAllBytes(getFile().toPath()), StandardCharsets.ISO_8859_1);
			final Matcher matcher = BYTE_RANGE.matcher(content);
			long[] range = null;
			// Earlier signatures' ranges end at their own revision; the last range ending at the
			// file end is the prepared one.
			while (matcher.find()) {
				if (Long.parseLong(matcher.group(3)) + Long.parseLong(matcher.group(4)) == content.length()) {
					// The hole runs from the end of the first range to the start of the second: [0
					// 1000 17386 500] gives position 1000 and length 16386.
					range = new long[] { Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)) };
				}
			}
			if (range == null) {
				throw new IllegalStateException("No prepared signature in " + this.file);
			}
			this.contentsPosition = range[0];
			this.contentsLength = (int) (range[1] - range[0]);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the prepared signature " + this.file, e);
		}
	}

	public File getFile() {
		return new File(file);
	}

	/**
	 * Writes the /Contents of the update dictionary into the reserved space; the signed document is
	 * then the file.
	 */
	public void close(PdfDictionary anUpdate) throws IOException {
		// Only one close goes through OpenPDF; the field is cleared even when that fails, so a
		// further call writes into the file.
		if (appearance != null) {
			try {
				appearance.close(anUpdate);
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				appearance = null;
			}
			return;
		}
		PdfObject contents = anUpdate.get(PdfName.CONTENTS);
		ByteBuffer bf = new ByteBuffer();
		// Serialized with its delimiters, e.g. a hex string as <...>, which is what the hole is
		// sized for.
		contents.toPdf(null, bf);
		// A shorter value leaves the tail of the hole as the stamper wrote it.
		if (anUpdate.size() != 1 || bf.size() > contentsLength) {
			throw new IllegalArgumentException("The update must hold only /Contents of at most " + contentsLength + " bytes");
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// Written in place, so no offset changes and /ByteRange stays valid.
			raf.seek(contentsPosition);
			raf.write(bf.getBuffer(), 0, bf.size());
		}
	}

	/**
	 * Same as close(PdfDictionary), then copies the signed document to the stream.
	 */
	public void close(PdfDictionary anUpdate, OutputStream anOutput) throws IOException {
		close(anUpdate);
		FileUtils.copyFile(getFile(), anOutput);
	}
}
