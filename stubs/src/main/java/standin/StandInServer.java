// Stand-in for the outside servers that both programs reach, which cannot be had here: the
// licence (ACL) and usage-statistics service, the Entrust CA and its directory, the CA's OCSP
// responder, CRL and time-stamp authority, the maker's self-serve token endpoint and its version
// script. One small HTTP server on 127.0.0.1; each part lives in its own class of this package.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in server. Run it with {@code main} (port as the first argument, default 24180) or
 * start it in-process with {@link #start(int)}.
 */
public class StandInServer {

	/** Default port, the one the shipped settings point at. */
	public static final int DEFAULT_PORT = 24180;

	private final HttpServer server;
	private final ExecutorService executor;
	private final String baseUrl;
	private final LicenceService licence = new LicenceService();
	private final CertificateAuthority ca;
	private final EnrolmentService enrolment;
	private final TokenSelfServe tokens = new TokenSelfServe();
	private final VersionScript versions = new VersionScript();

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			ca = new CertificateAuthority(baseUrl);
		} catch (IOException e) {
			server.stop(0);
			throw e;
		}
		enrolment = new EnrolmentService(ca);
		route("/acl", licence::acl);
		route("/stats", licence::stats);
		route("/ocsp", ca::ocsp);
		route("/crl", ca::crl);
		route("/tsa", ca::tsa);
		route("/dir", enrolment::directory);
		route("/rs/selfserve/token/init", tokens::init);
		route("/js/version.js", versions::script);
		route("/", enrolment::cmp);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	/** A request handler of one of the parts. */
	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	private void route(String path, Handler handler) {
		server.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				try {
					send(exchange, 500, String.valueOf(e));
				} catch (IOException | RuntimeException alreadySent) {
					// the part had begun its answer: nothing more to say
				}
			} finally {
				exchange.close();
			}
		});
	}

	/**
	 * Starts a stand-in server on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free port
	 * @return the running server
	 * @throws IOException if the port cannot be bound or the CA cannot load
	 */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	/**
	 * Runs the stand-in server until the process is stopped. Arguments: {@code [port]} then any of
	 * {@code --activation REF:CODE:SUBJECT_DN}, {@code --token-session SESSION_KEY:SERIAL},
	 * {@code --versions MANAGER_VERSION:EESP_VERSION}.
	 *
	 * @param args the command line
	 * @throws IOException if the server cannot start
	 */
	public static void main(String[] args) throws IOException {
		int i = 0;
		int port = DEFAULT_PORT;
		if (args.length > 0 && !args[0].startsWith("--")) {
			port = Integer.parseInt(args[i++]);
		}
		StandInServer s = start(port);
		try {
			for (; i < args.length; i += 2) {
				String[] v = args[i + 1].split(":", 3);
				switch (args[i]) {
				case "--activation":
					s.addActivation(v[0], v[1], v[2]);
					break;
				case "--token-session":
					s.addTokenSession(v[0], v[1]);
					break;
				case "--versions":
					s.setVersions(v[0], v.length > 1 ? v[1] : null);
					break;
				default:
					throw new IllegalArgumentException("Unknown option " + args[i]);
				}
			}
		} catch (RuntimeException e) {
			s.stop();
			throw e;
		}
		System.out.println(s.getBaseUrl());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** Stops the server at once. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Adds a pending activation that the CA enrolment endpoint accepts once. */
	public void addActivation(String referenceNumber, String authorizationCode, String subjectDn) {
		enrolment.addActivation(referenceNumber, authorizationCode, subjectDn);
	}

	/** Adds a session of the self-serve token endpoint, bound to a token serial number. */
	public void addTokenSession(String sessionKey, String tokenSerialNumber) {
		tokens.addSession(sessionKey, tokenSerialNumber);
	}

	/** Sets the latest versions the version script gives (null: none known). */
	public void setVersions(String managerVersion, String eespVersion) {
		versions.set(managerVersion, eespVersion);
	}

	/** The bodies posted to the statistics endpoint, in order. */
	public List<String> getStatsReceived() {
		return licence.getStatsReceived();
	}

	/**
	 * Certifies a public key for a subject.
	 *
	 * @return leaf, issuing CA, root
	 */
	public X509Certificate[] issueCertificate(String subjectDn, PublicKey key) {
		return ca.issue(subjectDn, key);
	}

	public X509Certificate getRootCertificate() {
		return ca.getRoot();
	}

	public X509Certificate getCaCertificate() {
		return ca.getIssuing();
	}

	/** Revokes a certificate of this CA (now, reason unspecified): OCSP and CRL report it. */
	public void revoke(X509Certificate certificate) {
		ca.revoke(certificate);
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
