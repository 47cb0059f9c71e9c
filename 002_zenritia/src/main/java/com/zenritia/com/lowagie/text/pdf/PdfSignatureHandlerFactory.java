/*
 * Holds one signer's certificate, private key, chain, CRLs, hash algorithm and provider name. Each
 * create call builds a fresh signature handler from these stored values, choosing the handler type
 * by the PDF subfilter name.
 */
package com.zenritia.com.lowagie.text.pdf;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;

import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class PdfSignatureHandlerFactory {

	private final X509Certificate signerCert;
	private final PrivateKey privateKey;
	private final Certificate[] chain;
	private final CRL[] crls;
	private final String hashAlg;
	private final String prov;

	public PdfSignatureHandlerFactory(X509Certificate aSignerCert,
									  PrivateKey privKey, Certificate[] certChain, CRL[] crlList,
									  String hashAlgorithm, String provider) {
		this.signerCert = aSignerCert;
		this.privateKey = privKey;
		this.chain = certChain;
		this.crls = crlList;
		this.hashAlg = hashAlgorithm;
		this.prov = provider;
	}

	/**
	 * A null subfilter throws NullPointerException, since equals is called on it.
	 */
	public PdfSignatureHandler create(PdfName aSubfilter) throws Exception {
		// adbe.pkcs7.detached gets a PKCS7 handler without the signer certificate.
		// ETSI.CAdES.detached gets a CAdES handler. Any other name throws.
		if (aSubfilter.equals(PdfName.ADBE_PKCS7_DETACHED)) {
			return new PdfPKCS7SignatureHandler(privateKey, chain, crls, hashAlg, prov, false);
		} else if (aSubfilter.equals(new PdfName("ETSI.CAdES.detached"))) {
			return new PdfCadesSignatureHandler(signerCert, privateKey, chain,
					crls, hashAlg, prov);
		} else {
			throw new UnsupportedOperationException("Unsupported subfilter: "
					+ aSubfilter);
		}
	}
}
