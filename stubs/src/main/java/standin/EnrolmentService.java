// Stand-in for the Entrust CA's enrolment service (the manager/CMP address the Entrust toolkit's
// transports reach) and its directory: pending activations are certified by the stand-in CA.
package standin;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import com.sun.net.httpserver.HttpExchange;

/**
 * {@code POST <any path>/cmp} (form: operation = create | recover, referenceNumber,
 * authorizationCode, publicKey = Base64 DER SubjectPublicKeyInfo): for a pending activation whose
 * pair matches, 200 and the PEM chain leaf, issuing CA, root (the activation is used up); else
 * 400 {@code -1686 Invalid Activation Code}. A GET of such a path answers 200 (the CA is up).
 * {@code GET /dir...}: 200 (the directory is up).
 */
class EnrolmentService {

	static final String INVALID_ACTIVATION = "-1686 Invalid Activation Code";

	private final CertificateAuthority ca;
	/** Subject DN by reference number + "\n" + authorization code. */
	private final Map<String, String> activations = new ConcurrentHashMap<>();

	EnrolmentService(CertificateAuthority aCa) {
		ca = aCa;
	}

	void addActivation(String referenceNumber, String authorizationCode, String subjectDn) {
		activations.put(referenceNumber + "\n" + authorizationCode, subjectDn);
	}

	void directory(HttpExchange exchange) throws Exception {
		StandInServer.body(exchange);
		StandInServer.send(exchange, 200, "Directory available");
	}

	void cmp(HttpExchange exchange) throws Exception {
		if (!exchange.getRequestURI().getPath().endsWith("/cmp")) {
			StandInServer.body(exchange);
			StandInServer.send(exchange, 404, "Not found");
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			StandInServer.send(exchange, 200, "CA available");
			return;
		}
		Map<String, String> form = StandInServer.form(exchange);
		String operation = form.get("operation");
		String key = form.get("publicKey");
		String subjectDn = key != null && ("create".equals(operation) || "recover".equals(operation))
				? activations.remove(form.get("referenceNumber") + "\n" + form.get("authorizationCode")) : null;
		if (subjectDn == null) {
			StandInServer.send(exchange, 400, INVALID_ACTIVATION);
			return;
		}
		PublicKey publicKey = new JcaPEMKeyConverter().getPublicKey(
				SubjectPublicKeyInfo.getInstance(Base64.getMimeDecoder().decode(key)));
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			for (X509Certificate certificate : ca.issue(subjectDn, publicKey)) {
				writer.writeObject(certificate);
			}
		}
		StandInServer.send(exchange, 200, "application/x-pem-file", pem.toString().getBytes(StandardCharsets.US_ASCII));
	}
}
