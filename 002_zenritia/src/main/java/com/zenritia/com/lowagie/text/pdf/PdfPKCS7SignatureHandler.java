/*
 * Wraps OpenPDF's PdfPKCS7 so that it can go through Java serialization. The constructors record
 * their arguments in transient fields beside the superclass state. writeReplace swaps the handler
 * for a SerializedForm of DER encodings and plain values, and readResolve parses those back and
 * calls a constructor again with a null private key. Whether the rebuilt object is this class or
 * PdfCadesSignatureHandler depends only on whether the stored revocation flag is null.
 */
package com.zenritia.com.lowagie.text.pdf;

import com.lowagie.text.pdf.PdfPKCS7;

import java.io.ByteArrayInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * The adbe.pkcs7.detached handler: OpenPDF's PdfPKCS7, which already has update,
 * getAuthenticatedAttributeBytes and getEncodedPKCS7 of the handler contract.
 * <p>
 * PdfPKCS7 is not Serializable, so a handler kept in a stored preparation is written as the key
 * material it was built from (never the private key) and rebuilt when it is read back; an external
 * digest set before storing is carried along.
 */
public class PdfPKCS7SignatureHandler extends PdfPKCS7 implements PdfSignatureHandler, Serializable {
	private static final long serialVersionUID = 1L;

	protected final transient X509Certificate signerCert;
	protected final transient PrivateKey privateKey;
	protected final transient Certificate[] chain;
	protected final transient CRL[] crls;
	protected final transient String hashAlg;
	protected final transient String provider;
	private final transient boolean hasRSAdata;
	/**
	 * Recorded by setExternalDigest so that SerializedForm can carry it; null until that call.
	 */
	protected transient byte[] externalDigest;
	private transient String externalDigestAlgorithm;

	public PdfPKCS7SignatureHandler(PrivateKey privKey, Certificate[] certChain, CRL[] crlList,
			String hashAlgorithm, String aProvider, boolean hasRSAdata)
			throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		// The first chain entry is taken as the signer, so the chain must be non-empty and start
		// with an X.509 certificate, or this throws before the superclass constructor runs.
		this((X509Certificate) certChain[0], privKey, certChain, crlList, hashAlgorithm, aProvider, hasRSAdata);
	}

	protected PdfPKCS7SignatureHandler(X509Certificate aSignerCert, PrivateKey privKey, Certificate[] certChain,
			CRL[] crlList, String hashAlgorithm, String aProvider, boolean hasRSAdata)
			throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		// A blank provider name means the default providers.
		super(privKey, certChain, crlList, hashAlgorithm, StringUtils.trimToNull(aProvider), hasRSAdata);
		this.signerCert = aSignerCert;
		this.privateKey = privKey;
		this.chain = certChain;
		this.crls = crlList;
		this.hashAlg = hashAlgorithm;
		// Trimmed the same way as for the superclass, so a blank name is stored as null and a
		// rebuilt handler again gets the default providers.
		this.provider = StringUtils.trimToNull(aProvider);
		this.hasRSAdata = hasRSAdata;
	}

	@Override
	public void setExternalDigest(byte[] aDigest, byte[] anRSAdata, String aDigestEncryptionAlgorithm) {
		// The RSA data is not recorded, so a handler rebuilt from storage gets the digest with
		// null RSA data.
		this.externalDigest = aDigest;
		this.externalDigestAlgorithm = aDigestEncryptionAlgorithm;
		super.setExternalDigest(aDigest, anRSAdata, aDigestEncryptionAlgorithm);
	}

	/**
	 * The chain the handler was built with, typed as X.509 certificates.
	 */
	@Override
	public X509Certificate[] getCertificates() {
		Certificate[] certificates = super.getCertificates();
		// Copies the superclass array into an X509Certificate array of the same length; an entry
		// that is not X.509 makes the copy throw ArrayStoreException.
		return Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
	}

	/**
	 * Null for this handler; the CAdES handler tells whether it embeds revocation data.
	 */
	protected Boolean getEmbedRevocationInfo() {
		// SerializedForm stores this value, and null makes readResolve rebuild a
		// PdfPKCS7SignatureHandler; a subclass returning non-null is rebuilt as
		// PdfCadesSignatureHandler.
		return null;
	}

	protected Object writeReplace() throws ObjectStreamException {
		// Serialization writes the SerializedForm in place of this object, so none of the PdfPKCS7
		// state itself is written.
		return new SerializedForm(this);
	}

	/**
	 * What a handler is rebuilt from: encoded certificates and CRLs, algorithm, provider and flags.
	 */
	private static class SerializedForm implements Serializable {
		private static final long serialVersionUID = 1L;

		private final byte[] signerCert;
		private final byte[][] chain;
		private final byte[][] crls;
		private final String hashAlg;
		private final String provider;
		private final boolean hasRSAdata;
		private final Boolean embedRevocationInfo;
		private final byte[] externalDigest;
		private final String externalDigestAlgorithm;

		SerializedForm(PdfPKCS7SignatureHandler aHandler) throws ObjectStreamException {
			try {
				signerCert = aHandler.signerCert.getEncoded();
				chain = new byte[aHandler.chain.length][];
				for (int i = 0; i < chain.length; i++) {
					chain[i] = aHandler.chain[i].getEncoded();
				}
				if (aHandler.crls != null) {
					crls = new byte[aHandler.crls.length][];
					for (int i = 0; i < crls.length; i++) {
						// Each CRL is cast to X509CRL to get its encoding; any other CRL type
						// fails the cast and ends in the InvalidObjectException below.
						crls[i] = ((X509CRL) aHandler.crls[i]).getEncoded();
					}
				} else {
					crls = null;
				}
			} catch (Exception e) {
				// Encoding failures are turned into an InvalidObjectException so that they leave
				// writeReplace as an ObjectStreamException.
				throw new java.io.InvalidObjectException("Cannot encode the signature handler: " + e);
			}
			hashAlg = aHandler.hashAlg;
			provider = aHandler.provider;
			hasRSAdata = aHandler.hasRSAdata;
			embedRevocationInfo = aHandler.getEmbedRevocationInfo();
			externalDigest = aHandler.externalDigest;
			externalDigestAlgorithm = aHandler.externalDigestAlgorithm;
		}

		private Object readResolve() throws ObjectStreamException {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate signer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signerCert));
				X509Certificate[] certs = new X509Certificate[chain.length];
				for (int i = 0; i < certs.length; i++) {
					certs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain[i]));
				}
				X509CRL[] crlList = null;
				if (crls != null) {
					crlList = new X509CRL[crls.length];
					for (int i = 0; i < crlList.length; i++) {
						crlList[i] = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crls[i]));
					}
				}
				// The private key is null, so the rebuilt handler has the certificates, CRLs and
				// digest settings but not the key.
				PdfPKCS7SignatureHandler handler = embedRevocationInfo == null
						? new PdfPKCS7SignatureHandler(signer, null, certs, crlList, hashAlg, provider, hasRSAdata)
						: new PdfCadesSignatureHandler(signer, null, certs, crlList, hashAlg, provider, hasRSAdata, embedRevocationInfo);
				if (externalDigest != null) {
					// Goes through the override, so the rebuilt handler records the digest again
					// and can itself be stored once more.
					handler.setExternalDigest(externalDigest, null, externalDigestAlgorithm);
				}
				return handler;
			} catch (Exception e) {
				throw new java.io.InvalidObjectException("Cannot rebuild the signature handler: " + e);
			}
		}
	}
}
