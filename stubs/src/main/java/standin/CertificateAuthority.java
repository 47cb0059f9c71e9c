// Stand-in for the certificate authority behind the signing certificates (its root and issuing
// CA) and for its OCSP responder, its CRL distribution point and its RFC 3161 time-stamp
// authority. The root and issuing keys ship as resources so the CA is the same every run; the
// work (certificates, CRL, OCSP, time-stamps) is BouncyCastle's.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;

/**
 * The CA: issues end-entity certificates pointing back at this server, keeps revocations, and
 * answers {@code POST /ocsp} (or {@code GET /ocsp/<base64>}), {@code GET /crl} and
 * {@code POST /tsa}. Its OCSP responder and TSA get fresh keys and certificates from the issuing
 * CA at each start.
 */
class CertificateAuthority {

	/** Adobe's time-stamping URL extension. */
	static final ASN1ObjectIdentifier TIMESTAMP_URL = new ASN1ObjectIdentifier("1.2.840.113583.1.1.9.1");

	/** The TSA policy (under the "example" arc). */
	private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("2.999.1");

	private static final long DAY = 24L * 3600 * 1000;

	private final SecureRandom random = new SecureRandom();
	private final String baseUrl;
	private final X509Certificate root;
	private final PrivateKey rootKey;
	private final X509Certificate issuing;
	private final PrivateKey issuingKey;
	private final X509Certificate responder;
	private final PrivateKey responderKey;
	private final X509Certificate tsaCertificate;
	private final PrivateKey tsaKey;
	/** Revocation dates by issuer, then serial number. */
	private final Map<X500Principal, Map<BigInteger, Date>> revoked = new ConcurrentHashMap<>();

	CertificateAuthority(String aBaseUrl) throws IOException {
		baseUrl = aBaseUrl;
		try {
			root = certificate("/zenritia_root_ca.cer");
			issuing = certificate("/zenritia_ca.cer");
			rootKey = key("/standin/root_ca.key");
			issuingKey = key("/standin/ca.key");
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			responderKey = pair.getPrivate();
			JcaX509v3CertificateBuilder builder = builder("CN=Stand-in OCSP Responder,O=Stand-in,C=CA", pair.getPublic());
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
			builder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
			responder = sign(builder);
			pair = generator.generateKeyPair();
			tsaKey = pair.getPrivate();
			builder = pointingHere(builder("CN=Stand-in Time-Stamp Authority,O=Stand-in,C=CA", pair.getPublic()));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
			tsaCertificate = sign(builder);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("The stand-in CA cannot start", e);
		}
	}

	private static X509Certificate certificate(String resource) throws Exception {
		try (InputStream in = CertificateAuthority.class.getResourceAsStream(resource)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static PrivateKey key(String resource) throws Exception {
		try (PEMParser parser = new PEMParser(new InputStreamReader(
				CertificateAuthority.class.getResourceAsStream(resource), StandardCharsets.US_ASCII))) {
			return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
		}
	}

	X509Certificate getRoot() {
		return root;
	}

	X509Certificate getIssuing() {
		return issuing;
	}

	/** A certificate of the issuing CA for the subject, valid from an hour ago for two years. */
	private JcaX509v3CertificateBuilder builder(String subjectDn, PublicKey key) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuing,
				new BigInteger(63, random), new Date(now - 3600 * 1000), new Date(now + 730 * DAY),
				new X500Principal(subjectDn), key);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuing));
		return builder;
	}

	/** Adds the OCSP, CRL and time-stamping addresses of this server. */
	private JcaX509v3CertificateBuilder pointingHere(JcaX509v3CertificateBuilder builder) throws Exception {
		builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
				AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ocsp")));
		builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(new GeneralNames(
						new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/crl"))), null, null) }));
		// Timestamp ::= SEQUENCE { version INTEGER (1), location GeneralName (a URI) }
		builder.addExtension(TIMESTAMP_URL, false, new DERSequence(new ASN1Encodable[] { new ASN1Integer(1),
				new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/tsa") }));
		return builder;
	}

	private X509Certificate sign(JcaX509v3CertificateBuilder builder) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuingKey)));
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	/**
	 * Certifies a key for signing (digitalSignature, nonRepudiation).
	 *
	 * @return leaf, issuing CA, root
	 */
	X509Certificate[] issue(String subjectDn, PublicKey key) {
		try {
			JcaX509v3CertificateBuilder builder = pointingHere(builder(subjectDn, key));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			return new X509Certificate[] { sign(builder), issuing, root };
		} catch (Exception e) {
			throw new IllegalStateException("Cannot issue a certificate for " + subjectDn, e);
		}
	}

	/**
	 * The revocation is stamped with the time of this call and no reason is stored, so the CRL and
	 * OCSP answers always give the reason as unspecified. Revoking the same certificate again
	 * keeps the first date because of putIfAbsent.
	 */
	void revoke(X509Certificate certificate) {
		revoked.computeIfAbsent(certificate.getIssuerX500Principal(), k -> new ConcurrentHashMap<>())
				.putIfAbsent(certificate.getSerialNumber(), new Date());
	}

	private Date revocation(X509Certificate issuer, BigInteger serial) {
		return revoked.getOrDefault(issuer.getSubjectX500Principal(), Map.of()).get(serial);
	}

	/** {@code GET /crl}: the issuing CA's CRL, DER, valid a week. */
	void crl(HttpExchange exchange) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new X509v2CRLBuilder(
				X500Name.getInstance(issuing.getSubjectX500Principal().getEncoded()), now);
		builder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
		revoked.getOrDefault(issuing.getSubjectX500Principal(), Map.of())
				.forEach((serial, date) -> builder.addCRLEntry(serial, date, CRLReason.unspecified));
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuing));
		builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
		// The CRL is built and signed afresh on every request, with thisUpdate at the request time
		// and a CRL number taken from the clock in milliseconds. Two fetches a moment apart
		// therefore carry different numbers and signatures over the same entries.
		StandInServer.send(exchange, 200, "application/pkix-crl", builder.build(signer(issuingKey)).getEncoded());
	}

	/**
	 * {@code POST /ocsp} or {@code GET /ocsp/<base64>}: the status of each certificate asked
	 * about. The issuing CA's certificates are answered by the delegated responder (which carries
	 * id-pkix-ocsp-nocheck), the root's by the root itself; other issuers get "unknown".
	 */
	void ocsp(HttpExchange exchange) throws Exception {
		byte[] request = StandInServer.body(exchange);
		String path = exchange.getRequestURI().getRawPath();
		if ("GET".equals(exchange.getRequestMethod()) && path.length() > "/ocsp/".length()) {
			request = Base64.getDecoder().decode(URLDecoder.decode(
					path.substring("/ocsp/".length()), StandardCharsets.US_ASCII));
		}
		OCSPResp response;
		try {
			// Any signature on the request is never checked, and of its extensions only the nonce
			// is used, so signed and unsigned requests get the same answer.
			response = ocspResponse(new OCSPReq(request));
		} catch (IOException e) {
			response = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
		}
		StandInServer.send(exchange, 200, "application/ocsp-response", response.getEncoded());
	}

	private OCSPResp ocspResponse(OCSPReq request) throws Exception {
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		Req[] requests = request.getRequestList();
		boolean byRoot = requests.length > 0
				&& requests[0].getCertID().matchesIssuer(new JcaX509CertificateHolder(root), digests);
		X509Certificate signerCertificate = byRoot ? root : responder;
		BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(signerCertificate.getPublicKey(),
				digests.get(CertificateID.HASH_SHA1));
		Date now = new Date();
		for (Req req : requests) {
			CertificateID id = req.getCertID();
			X509Certificate issuer = byRoot ? root : issuing;
			CertificateStatus status = new UnknownStatus();
			if (id.matchesIssuer(new JcaX509CertificateHolder(issuer), digests)) {
				Date revokedAt = revocation(issuer, id.getSerialNumber());
				status = revokedAt == null ? CertificateStatus.GOOD
						: new RevokedStatus(revokedAt, CRLReason.unspecified);
			}
			// Every single response is fixed to one day of validity from the request time,
			// whatever the week-long nextUpdate of the CRL says.
			builder.addResponse(id, status, now, new Date(now.getTime() + DAY), null);
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		X509CertificateHolder[] chain = byRoot ? new X509CertificateHolder[] { new JcaX509CertificateHolder(root) }
				: new X509CertificateHolder[] { new JcaX509CertificateHolder(responder),
						new JcaX509CertificateHolder(issuing), new JcaX509CertificateHolder(root) };
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(signer(byRoot ? rootKey : responderKey), chain, now));
	}

	/** {@code POST /tsa}: an RFC 3161 answer signed by the TSA's certificate (chain included on request). */
	void tsa(HttpExchange exchange) throws Exception {
		byte[] body = StandInServer.body(exchange);
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCertificate),
				digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), TSA_POLICY);
		tokens.addCertificates(new JcaCertStore(Arrays.asList(tsaCertificate, issuing, root)));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		byte[] answer;
		try {
			// Each token gets a random 63-bit serial instead of a counter, and its time is the
			// server clock with no accuracy field, since the token generator is never given one.
			answer = responses.generate(new TimeStampRequest(body), new BigInteger(63, random), new Date()).getEncoded();
		} catch (IOException | IllegalArgumentException e) {
			answer = responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
					"Not a time-stamp request").getEncoded();
		}
		StandInServer.send(exchange, 200, "application/timestamp-reply", answer);
	}
}
