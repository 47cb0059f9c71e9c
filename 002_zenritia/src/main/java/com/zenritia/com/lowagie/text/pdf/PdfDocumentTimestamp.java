package com.zenritia.com.lowagie.text.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * A document time-stamp (subfilter ETSI.RFC3161) read as a signature: its contents are an RFC 3161
 * time-stamp token, which PdfPKCS7 parses as signed data but cannot verify. Here the signer is the
 * time-stamping authority, the signing date is the token's time, the token is the time-stamp, and
 * verify() checks the token's message imprint against the signed byte ranges and the token's
 * signature against its signer certificate.
 */
public class PdfDocumentTimestamp extends PdfPKCS7 {

	public static final PdfName ETSI_RFC3161 = new PdfName("ETSI.RFC3161");

	private final TimeStampToken token;
	private final boolean imprintVerified;

	/**
	 * Reads the named signature: a document time-stamp gives a PdfDocumentTimestamp, any other
	 * signature what AcroFields.verifySignature gives.
	 */
	public static PdfPKCS7 verifySignature(PdfReader aReader, AcroFields someFields, String aName) {
		PdfDictionary v = someFields.getSignatureDictionary(aName);
		// A missing dictionary or any other subfilter takes the ordinary AcroFields path.
		if (v == null || !ETSI_RFC3161.equals(v.getAsName(PdfName.SUBFILTER))) {
			return someFields.verifySignature(aName);
		}
		try {
			return new PdfDocumentTimestamp(aReader, v);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the document time-stamp " + aName, e);
		}
	}

	private PdfDocumentTimestamp(PdfReader aReader, PdfDictionary v) throws Exception {
		this(aReader, v, v.getAsString(PdfName.CONTENTS).getOriginalBytes());
	}

	private PdfDocumentTimestamp(PdfReader aReader, PdfDictionary v, byte[] contents) throws Exception {
		// The parent reads the same bytes as signed data, which gives the signer certificate and
		// the other fields.
		super(contents, null);
		token = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(contents));
		DigestCalculator calculator = new BcDigestCalculatorProvider().get(token.getTimeStampInfo().getHashAlgorithm());
		// The byte ranges are hashed with the algorithm the token names, so the result compares
		// with its imprint.
		digestByteRanges(aReader, v.getAsArray(PdfName.BYTERANGE), calculator.getOutputStream());
		imprintVerified = Arrays.equals(calculator.getDigest(), token.getTimeStampInfo().getMessageImprintDigest());
	}

	private static void digestByteRanges(PdfReader aReader, PdfArray aByteRange, OutputStream anOutput) throws IOException {
		// The file is reopened for reading and always closed in finally.
		RandomAccessFileOrArray rf = aReader.getSafeFile();
		try {
			rf.reOpen();
			byte[] buf = new byte[8192];
			// The array holds (offset, length) pairs, and an odd trailing number is ignored. For
			// example, [0, 100, 200, 50] digests bytes 0..99, then 200..249.
			for (int k = 0; k + 1 < aByteRange.size(); k += 2) {
				int length = aByteRange.getAsNumber(k + 1).intValue();
				rf.seek(aByteRange.getAsNumber(k).intValue());
				while (length > 0) {
					int rd = rf.read(buf, 0, Math.min(length, buf.length));
					// Stops early at end of file; the digest then differs from the imprint.
					if (rd <= 0) {
						break;
					}
					length -= rd;
					anOutput.write(buf, 0, rd);
				}
			}
		} finally {
			rf.close();
		}
	}

	/**
	 * True when the token covers the signed byte ranges and its signature verifies with the signer
	 * certificate it carries.
	 */
	@Override
	public boolean verify() {
		// The imprint was compared once in the constructor.
		if (!imprintVerified) {
			return false;
		}
		try {
			// Checks the token's signature with the certificate the parent picked as signer; any
			// failure reads as not verified.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(new JcaX509CertificateHolder(getSigningCertificate())));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public TimeStampToken getTimeStampToken() {
		return token;
	}

	@Override
	public Calendar getTimeStampDate() {
		return getSignDate();
	}

	@Override
	public Calendar getSignDate() {
		// A new Calendar in the default time zone on every call, set to the token's generation
		// time.
		Calendar date = Calendar.getInstance();
		date.setTime(token.getTimeStampInfo().getGenTime());
		return date;
	}
}
