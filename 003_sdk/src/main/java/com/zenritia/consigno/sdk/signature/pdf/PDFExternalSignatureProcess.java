/*
 * Holds what is needed between preparing and finishing an external signature. The constructor
 * builds the authenticated attributes through the CAdES handler from the document digest, signing
 * time and OCSP response, hashes them with SHA-256 and stores the DER DigestInfo that the external
 * device must sign. The raw signature is set afterwards. The object is carried across calls
 * through Java serialization, with custom writeObject and readObject keeping the transient CRLs as
 * encoded bytes.
 */
package com.zenritia.consigno.sdk.signature.pdf;

import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.zenritia.com.lowagie.text.pdf.PdfCadesSignatureHandler;
import com.zenritia.com.lowagie.text.pdf.PreparedSignatureAppearance;
import com.zenritia.consigno.sdk.core.process.IProcess;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Container of intermediate information required for the external signature mechanism. It is serializable so that
 * it can be kept between the preparation and the finalization of the external signature.
 * 
 */
public class PDFExternalSignatureProcess implements Serializable, IProcess {
	private static final long serialVersionUID = 1L;

	private Calendar signingTime;

	private byte[] ocspResponse;

	private final int contentEstimated;

	/**
	 * PdfSignatureAppearance is not Serializable: what finishing needs of it is kept instead.
	 */
	private final PreparedSignatureAppearance appearance;

	private final byte[] digest;

	private final PdfCadesSignatureHandler pdfPKCS7;

	private byte[] rawSignature;

	private byte[] digestInfo;

	private transient X509CRL[] crls;

	/**
	 * The encoded CRLs, used to restore the transient CRLs on deserialization
	 */
	private List<byte[]> encodedCrls;

	public PDFExternalSignatureProcess(Calendar aSigningTime, byte[] anOcspResponse, int aContentEstimated,
			PdfSignatureAppearance anAppearance, byte[] aDigest, X509CRL[] aCrls, PdfCadesSignatureHandler aPdfPKCS7) {
		this.signingTime = aSigningTime;
		this.ocspResponse = anOcspResponse;
		this.appearance = new PreparedSignatureAppearance(anAppearance);
		this.contentEstimated = aContentEstimated;
		this.digest = aDigest;
		this.pdfPKCS7 = aPdfPKCS7;
		this.crls = aCrls;
		// The hash here is always SHA-256, whatever getHashAlgorithm reports. The fields used by
		// getAuthenticatedAttributes are all assigned above, which is why this step comes last.
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA256");
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA-256 provider becomes an unchecked error because the constructor
			// declares no checked exceptions.
			throw new IllegalStateException(e);
		}
		byte[] d = digest.digest(getAuthenticatedAttributes());
		// SHA-256 OID with NULL parameters plus the 32 hash bytes gives the 51-byte DER DigestInfo
		// that a PKCS#1 v1.5 RSA signer expects.
		DigestInfo di = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), d);
		try {
			digestInfo = di.getEncoded();
		} catch (IOException e) {
			// This should never happen
			throw new IllegalStateException(e);
		}
	}

	public PreparedSignatureAppearance getAppearance() {
		return this.appearance;
	}

	public String getHashAlgorithm() {
		return this.pdfPKCS7.getHashAlgorithm();
	}

	public String getDigestAlgorithm() {
		// Builds a JCA-style name from the handler's hash name, so "SHA256" gives "SHA256withRSA";
		// the key type is always RSA here.
		return this.pdfPKCS7.getHashAlgorithm() + "withRSA";
	}

	public int getContentEstimated() {
		return this.contentEstimated;
	}

	public byte[] getDigest() {
		return this.digest;
	}

	/**
	 * Rebuilt on every call from the current digest, signing time and OCSP response. It therefore
	 * follows setSigningTime and setOcspResponse calls, while getDigestInfo keeps the value fixed
	 * in the constructor.
	 */
	public byte[] getAuthenticatedAttributes() {
		return this.pdfPKCS7.getAuthenticatedAttributeBytes(getDigest(), getSigningTime(), getOcspResponse());
	}

	public byte[] getOcspResponse() {
		return this.ocspResponse;
	}

	public void setOcspResponse(byte[] ocspResponse) {
		this.ocspResponse = ocspResponse;
	}

	public X509Certificate getSigningCertificate() {
		return this.pdfPKCS7.getSigningCertificate();
	}

	public X509Certificate[] getCertificateChain() {
		// The array cast succeeds only if the handler's array is actually an X509Certificate[] at
		// runtime; otherwise it throws ClassCastException.
		return (X509Certificate[]) this.pdfPKCS7.getCertificates();
	}

	public Calendar getSigningTime() {
		return this.signingTime;
	}

	public void setSigningTime(Calendar signingTime) {
		this.signingTime = signingTime;
	}

	public PdfCadesSignatureHandler getPdfPKCS7() {
		return pdfPKCS7;
	}

	public byte[] getRawSignature() {
		return rawSignature;
	}

	public void setRawSignature(byte[] rawSignature) {
		this.rawSignature = rawSignature;
	}

	/**
	 * Java serialization, which runs writeObject below so the CRLs travel as bytes.
	 */
	public byte[] serialize() throws IOException {
		return SerializationUtils.serialize(this);
	}

	public byte[] getDigestInfo() {
		return digestInfo;
	}

	/**
	 * X509CRL is held in a transient field, so each CRL is encoded into encodedCrls before the
	 * default write. Any encoding failure aborts the write as an IOException. When crls is null,
	 * encodedCrls is left unchanged.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		if (this.crls != null) {
			this.encodedCrls = new ArrayList<>(this.crls.length);
			for (int i = 0; i < this.crls.length; i++) {
				try {
					this.encodedCrls.add(this.crls[i].getEncoded());
				} catch (CRLException e) {
					throw new IOException(e);
				}
			}
		}
		oos.defaultWriteObject();
	}

	/**
	 * Restores crls from encodedCrls after the default read. If the list is null or empty, crls
	 * stays null, so an empty array that was written out comes back as null.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		if (this.encodedCrls != null && !this.encodedCrls.isEmpty()) {
			try {
				CertificateFactory cf;
				// Any parse failure, including bytes that are not a CRL, is rethrown as
				// IOException, so the whole deserialization fails.
				cf = CertificateFactory.getInstance("X.509");
				this.crls = new X509CRL[encodedCrls.size()];

				for (int i = 0; i < this.encodedCrls.size(); i++) {
					this.crls[i] = (X509CRL) cf.generateCRL(new ByteArrayInputStream(this.encodedCrls.get(i)));
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}
}
