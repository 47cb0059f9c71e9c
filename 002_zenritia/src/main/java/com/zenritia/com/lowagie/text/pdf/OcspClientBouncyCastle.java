package com.zenritia.com.lowagie.text.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

/**
 * Asks an OCSP responder about a certificate. Unlike OpenPDF's client, which only gives the answer
 * for a good certificate, getResponse() gives the responder's basic response whatever the
 * certificate's status (good, revoked or unknown), so that the caller reads the status itself.
 */
public class OcspClientBouncyCastle {

	private final X509Certificate checkCert;
	private final X509Certificate rootCert;
	private final String url;

	/**
	 * @param checkCert the certificate to check
	 * @param rootCert the certificate of its issuer
	 * @param url the responder's URL
	 */
	public OcspClientBouncyCastle(X509Certificate checkCert, X509Certificate rootCert, String url) {
		this.checkCert = checkCert;
		this.rootCert = rootCert;
		this.url = url;
	}

	/**
	 * Posts the request (certificate ID hashed with SHA-1) to the responder.
	 *
	 * @return the basic response, null when the answer holds none
	 * @throws Exception when the responder cannot be reached or its answer isn't successful
	 */
	public BasicOCSPResp getResponse() throws Exception {
		// The ID holds SHA-1 hashes of the issuer's name and key plus the serial, so rootCert must
		// be the certificate that issued checkCert.
		CertificateID id = new CertificateID(new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(rootCert), checkCert.getSerialNumber());
		byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("Content-Type", "application/ocsp-request");
		con.setRequestProperty("Accept", "application/ocsp-response");
		// Enables output so the encoded request is sent as the body of a POST.
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(request);
		}
		// Any non-2xx code fails before the body is parsed. Integer division maps 200..299 to 2,
		// so 204 passes and 404 does not.
		if (con.getResponseCode() / 100 != 2) {
			throw new IOException("Invalid HTTP response " + con.getResponseCode() + " from " + url);
		}
		OCSPResp response;
		try (InputStream in = con.getInputStream()) {
			response = new OCSPResp(in);
		}
		// Only a SUCCESSFUL status carries response bytes; tryLater, unauthorized and similar
		// statuses throw.
		if (response.getStatus() != OCSPResp.SUCCESSFUL) {
			throw new IOException("Invalid OCSP response status " + response.getStatus() + " from " + url);
		}
		// Null when the answer has no response bytes. The cast assumes the bytes are of the basic
		// type.
		return (BasicOCSPResp) response.getResponseObject();
	}
}
