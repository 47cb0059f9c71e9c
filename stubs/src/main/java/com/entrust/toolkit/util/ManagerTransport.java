// Stand-in for com.entrust.toolkit.util.ManagerTransport of the Entrust Java Toolkit (not served):
// the client of the CA, which speaks the stand-in server's /cmp form protocol over HTTP.
package com.entrust.toolkit.util;

import com.entrust.toolkit.exceptions.EntrustPKIXCMPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transport to the CA at {@code http://host:port}; requests are posted to {@code <base>/cmp}.
 */
public class ManagerTransport {

	private static final int TIMEOUT = 10000;
	private static final Pattern ERROR = Pattern.compile("^\\s*(-?\\d+)\\s*(.*)", Pattern.DOTALL);

	/** Base URL of the CA, without a trailing slash. */
	protected String baseUrl;
	protected Proxy proxy = Proxy.NO_PROXY;

	protected ManagerTransport() {
	}

	public ManagerTransport(String host, int port) {
		baseUrl = "http://" + host + ":" + port;
	}

	/**
	 * @return true when the CA's address answers an HTTP request (whatever its status).
	 */
	public boolean isAvailable() {
		try {
			HttpURLConnection conn = open(baseUrl);
			conn.getResponseCode();
			conn.disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stand-in plumbing: asks the CA to certify a public key under an activation.
	 *
	 * @param operation {@code create} or {@code recover}
	 * @return the certificate chain, leaf first
	 * @throws EntrustPKIXCMPException when the CA refuses the activation
	 * @throws IOException when the CA cannot be reached or answers otherwise
	 */
	public X509Certificate[] certify(String operation, char[] referenceNumber, char[] authorizationCode, PublicKey publicKey)
			throws EntrustPKIXCMPException, IOException {
		String form = "operation=" + operation
				+ "&referenceNumber=" + URLEncoder.encode(new String(referenceNumber), "UTF-8")
				+ "&authorizationCode=" + URLEncoder.encode(new String(authorizationCode), "UTF-8")
				+ "&publicKey=" + URLEncoder.encode(Base64.getEncoder().encodeToString(publicKey.getEncoded()), "UTF-8");
		HttpURLConnection conn = open(baseUrl + "/cmp");
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		byte[] body = in == null ? new byte[0] : in.readAllBytes();
		conn.disconnect();
		if (status == 200) {
			try {
				java.util.List<X509Certificate> chain = new java.util.ArrayList<>();
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(body))) {
					chain.add((X509Certificate) c);
				}
				if (chain.isEmpty()) {
					throw new IOException("The CA answered no certificate");
				}
				return chain.toArray(new X509Certificate[0]);
			} catch (CertificateException e) {
				throw new IOException("The CA answered an unreadable certificate chain", e);
			}
		}
		String text = new String(body, StandardCharsets.UTF_8).trim();
		Matcher m = ERROR.matcher(text);
		if (status == 400 && m.matches()) {
			throw new EntrustPKIXCMPException(new BigInteger(m.group(1)), m.group(2).trim());
		}
		throw new IOException("The CA answered " + status + ": " + text);
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * @return the URL without trailing slash, with its port replaced when {@code port} is above 0.
	 */
	protected static String withPort(String url, int port) {
		try {
			URL u = new URL(url);
			String s = port > 0 ? new URL(u.getProtocol(), u.getHost(), port, u.getFile()).toString() : u.toString();
			return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a URL: " + url, e);
		}
	}
}
