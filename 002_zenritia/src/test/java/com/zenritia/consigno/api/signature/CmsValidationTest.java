/*
 * Makes an RSA CA and signer once, signs a fixed byte string into CMS SignedData with
 * BouncyCastle, and passes each result through SignatureResultBuilder. Each test then checks
 * digest verification, chain trust, validity and the overall ValidationResult of the one signer
 * result. The certificate helper issues certificates, sign attaches a chosen signing time and the
 * certificates to embed, and validate hands the anchors to a fresh builder. The two tests that add
 * a CA to CertificateVerificationDataProvider.getInstance() remove it again in finally, because
 * that instance is shared. StandInServer supplies the OCSP answers and the CRL for the revocation
 * test.
 */
package com.zenritia.consigno.api.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.SignatureResult;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.signature.CertificateStatus.Trust;
import com.zenritia.consigno.api.signature.CertificateStatus.Validity;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * CMS validation below the licence gate: the builders the API's CMS validation runs, on CMS
 * signatures made here with BouncyCastle.
 */
class CmsValidationTest {

	/**
	 * One day in milliseconds, 86,400,000. The L makes the arithmetic long, so 365 * DAY
	 * (31,536,000,000) does not overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * The only bytes any signature here covers; changedContentFails swaps them for others after
	 * signing.
	 */
	private static final byte[] CONTENT = "signed content".getBytes(StandardCharsets.UTF_8);

	/**
	 * Built once in makeCaAndSigner and shared by every test. signerKeys also backs the
	 * intermediate, expired, revoked and old-root leaf certificates.
	 */
	private static KeyPair caKeys;
	private static KeyPair signerKeys;
	private static X509Certificate ca;
	private static X509Certificate signer;

	/**
	 * The CA is self-signed because its issuer name and key are its own, and the signer is issued
	 * by it. Both are backdated a day so that any signing time used here falls inside their
	 * validity.
	 */
	@BeforeAll
	static void makeCaAndSigner() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		signerKeys = kpg.generateKeyPair();
		long now = System.currentTimeMillis();
		ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), now - DAY, now + 365 * DAY, true);
		signer = certificate("CN=Test Signer", signerKeys, "CN=Test CA", caKeys.getPrivate(), now - DAY, now + 365 * DAY, false);
	}

	/**
	 * Basic constraints and key usage are both marked critical. A CA gets keyCertSign and cRLSign,
	 * and an end entity gets digitalSignature and nonRepudiation. The serial is taken from
	 * System.nanoTime.
	 */
	private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, long from, long to,
			boolean isCa) throws Exception {
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(from), new Date(to), new X500Name(subject), keys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		builder.addExtension(Extension.keyUsage, true,
				new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		// Signed with issuerKey, so the certificate is self-signed exactly when issuerKey belongs
		// to keys.
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/** A CMS of CONTENT signed by the key, at the signing time, holding the certificates given */
	private static CMSSignedData sign(PrivateKey key, X509Certificate cert, Date signingTime, boolean encapsulate,
			X509Certificate... embedded) throws Exception {
		// The signing time is supplied here so the default attribute generator keeps this value
		// and tests can compare it with what validation reports.
		Hashtable<Object, Attribute> attributes = new Hashtable<>();
		attributes.put(CMSAttributes.signingTime, new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
		// The embedded certificates need not include the signer's own;
		// signerWithoutCertificateFails leaves it out.
		generator.addCertificates(new JcaCertStore(Arrays.asList(embedded)));
		// With encapsulate false the signature is detached, and the content must be supplied again
		// when the SignedData is parsed.
		return generator.generate(new CMSProcessableByteArray(CONTENT), encapsulate);
	}

	/**
	 * Passing no anchors leaves the builder without any. sign adds exactly one signer, so exactly
	 * one result is expected.
	 */
	private static SingleSignatureResult validate(CMSSignedData cms, TrustAnchor... anchors) {
		SignatureResultBuilder builder = new SignatureResultBuilder();
		builder.addAll(Arrays.asList(anchors));
		SignatureResult result = builder.build(cms);
		assertEquals(1, result.getResults().size());
		return result.getResults().get(0);
	}

	@Test
	void goodSignatureIsVerifiedAndTrustedOnlyThroughItsAnchor() throws Exception {
		// Truncated to whole seconds, because the CMS Time attribute keeps no milliseconds; for
		// example 12,345 ms becomes 12,000. It is then set back one minute, so the decoded date
		// can equal this value.
		Date signingTime = new Date(System.currentTimeMillis() / 1000 * 1000 - 60000);
		CMSSignedData cms = sign(signerKeys.getPrivate(), signer, signingTime, true, signer, ca);

		SingleSignatureResult anchored = validate(cms, new TrustAnchor(ca, null));
		assertNull(anchored.getException());
		assertTrue(anchored.isDigestVerified());
		assertEquals(signer, anchored.getSignerStatus().getCertificate());
		assertEquals(ca, anchored.getSignerStatus().getIssuerStatus().getCertificate());
		assertEquals(Trust.VALID, anchored.getSignerStatus().getTrust());
		assertEquals(signingTime, anchored.getSignatureTimestamp().getDate());
		// trusted, but no revocation source: the signer's validity stays unknown
		assertEquals(ValidationResult.WARNING, anchored.getValidationResult());

		// With no anchor the digest still verifies; only trust changes.
		SingleSignatureResult unanchored = validate(cms);
		assertTrue(unanchored.isDigestVerified());
		assertEquals(Trust.NOT_TRUSTED, unanchored.getSignerStatus().getTrust());
	}

	@Test
	void changedContentFails() throws Exception {
		CMSSignedData detached = sign(signerKeys.getPrivate(), signer, new Date(), false, signer, ca);
		// The detached signature is reparsed over different bytes, so the message digest in the
		// signed attributes no longer matches.
		CMSSignedData changed = new CMSSignedData(new CMSProcessableByteArray("other content".getBytes(StandardCharsets.UTF_8)),
				detached.getEncoded());

		SingleSignatureResult ssr = validate(changed, new TrustAnchor(ca, null));
		assertFalse(ssr.isDigestVerified());
		assertEquals(ValidationResult.FAILURE, ssr.getValidationResult());
	}

	@Test
	void signerUnderAnIntermediateIsTrustedThroughTheRootAnchor() throws Exception {
		long now = System.currentTimeMillis();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair intermediateKeys = kpg.generateKeyPair();
		// Chain is root, then intermediate, then leaf. Only the intermediate is embedded beside
		// the leaf, and the root is supplied only as the anchor.
		X509Certificate intermediate = certificate("CN=Test Intermediate", intermediateKeys, "CN=Test CA", caKeys.getPrivate(), now - DAY, now + DAY, true);
		X509Certificate leaf = certificate("CN=Intermediate Signer", signerKeys, "CN=Test Intermediate", intermediateKeys.getPrivate(), now - DAY,
				now + DAY, false);

		SingleSignatureResult ssr = validate(sign(signerKeys.getPrivate(), leaf, new Date(), true, leaf, intermediate), new TrustAnchor(ca, null));
		assertEquals(Trust.VALID, ssr.getSignerStatus().getTrust());
	}

	@Test
	void theVerificationDataProviderSetOnTheBuilderChecksEachSigner() throws Exception {
		// The provider set on the builder supplies the trusted CA here, in place of any
		// TrustAnchor.
		CertificateVerificationDataProvider provider = new CertificateVerificationDataProvider();
		provider.addTrustedCertificateAuthority(ca);
		SignatureResultBuilder builder = new SignatureResultBuilder();
		builder.setCertificateVerificationDataProvider(provider);

		SignatureResult result = builder.build(sign(signerKeys.getPrivate(), signer, new Date(), true, signer, ca));
		assertEquals(Trust.VALID, result.getResults().get(0).getSignerStatus().getTrust());
	}

	@Test
	void signerWithoutCertificateFails() throws Exception {
		// Only the CA is embedded, so the signer's certificate cannot be found. An exception is
		// recorded and the result is FAILURE.
		CMSSignedData cms = sign(signerKeys.getPrivate(), signer, new Date(), true, ca);

		SingleSignatureResult ssr = validate(cms, new TrustAnchor(ca, null));
		assertNotNull(ssr.getException());
		assertEquals(ValidationResult.FAILURE, ssr.getValidationResult());
	}

	@Test
	void expiredSignerStillHasItsDigestVerified() throws Exception {
		long now = System.currentTimeMillis();
		// Valid from ten days ago until five days ago, while the signing time is one day ago,
		// after expiry. The digest still verifies but the validity is EXPIRED.
		X509Certificate expired = certificate("CN=Expired Signer", signerKeys, "CN=Test CA", caKeys.getPrivate(), now - 10 * DAY, now - 5 * DAY, false);
		CMSSignedData cms = sign(signerKeys.getPrivate(), expired, new Date(now - DAY), true, expired, ca);

		SingleSignatureResult ssr = validate(cms, new TrustAnchor(ca, null));
		assertNull(ssr.getException());
		assertTrue(ssr.isDigestVerified());
		assertEquals(Validity.EXPIRED, ssr.getSignerStatus().getValidity());
		assertEquals(ValidationResult.FAILURE, ssr.getValidationResult());
	}

	@Test
	void signerRevokedAtTheResponderOrInTheEmbeddedCrlFails() throws Exception {
		StandInServer server = StandInServer.start(0);
		try {
			// chain[0] is the signer's certificate; the whole chain is embedded, and chain[0] is
			// revoked at the server before signing.
			X509Certificate[] chain = server.issueCertificate("CN=Revoked Signer,O=Test,C=CA", signerKeys.getPublic());
			server.revoke(chain[0]);
			CMSSignedData cms = sign(signerKeys.getPrivate(), chain[0], new Date(), true, chain);

			SingleSignatureResult ssr = validate(cms, new TrustAnchor(server.getCaCertificate(), null));
			assertTrue(ssr.isDigestVerified());
			assertEquals(Validity.REVOKED, ssr.getSignerStatus().getValidity());
			// the OCSP answer reports it, not the CRL
			assertEquals(RevocationInfo.Type.OCSP, ssr.getSignerStatus().getRevocationInfo().getType());
			assertEquals(ValidationResult.FAILURE, ssr.getValidationResult());

			// with the CA's CRL in the SignedData and the responder gone, the embedded CRL reports it
			// (its issuer is checked against the shared trusted CAs, not the anchors given)
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new URL(server.getBaseUrl() + "/crl").openStream());
			cms = CMSSignedData.replaceCertificatesAndCRLs(cms, cms.getCertificates(), null, new JcaCRLStore(Arrays.asList(crl)));
			// Stopping the server first makes OCSP unreachable, so revocation can only come from
			// the embedded CRL.
			server.stop();
			// The embedded CRL's issuer is checked against the shared trusted CAs, so the root is
			// added there and removed again in finally.
			CertificateVerificationDataProvider.getInstance().addTrustedCertificateAuthority(server.getRootCertificate());
			ssr = validate(cms, new TrustAnchor(server.getCaCertificate(), null));
			assertEquals(Validity.REVOKED, ssr.getSignerStatus().getValidity());
			assertEquals(RevocationInfo.Type.CRL, ssr.getSignerStatus().getRevocationInfo().getType());
			assertEquals(RevocationInfo.Source.EMBEDDED, ssr.getSignerStatus().getRevocationInfo().getSource());
		} finally {
			CertificateVerificationDataProvider.getInstance().removeTrustedCertificateAuthority(server.getRootCertificate());
			server.stop();
		}
	}

	@Test
	void chainEndsAtASelfSignedRootWithoutKeyUsage() throws Exception {
		long now = System.currentTimeMillis();
		// A self-signed root with no extensions at all, so it has neither basic constraints nor
		// key usage; the leaf below it is signed with the same caKeys.
		X509Certificate root = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Old Root"),
				BigInteger.ONE, new Date(now - DAY), new Date(now + DAY), new X500Name("CN=Old Root"), caKeys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
		X509Certificate leaf = certificate("CN=Old Root Signer", signerKeys, "CN=Old Root", caKeys.getPrivate(), now - DAY, now + DAY, false);

		SingleSignatureResult ssr = validate(sign(signerKeys.getPrivate(), leaf, new Date(), true, leaf, root), new TrustAnchor(root, null));
		assertTrue(ssr.isDigestVerified());
		assertEquals(root, ssr.getSignerStatus().getIssuerStatus().getCertificate());
	}

	@Test
	void ocspAnswerSignedByTheIssuingCaHoldsUntilItsNextUpdate() throws Exception {
		long now = System.currentTimeMillis();
		// A response signed directly by the issuing CA and identified by the CA's public key. It
		// reports GOOD for the signer's serial, with thisUpdate a minute back and nextUpdate one
		// day ahead.
		JcaBasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(ca.getPublicKey(),
				new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
		builder.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(ca), signer.getSerialNumber()), org.bouncycastle.cert.ocsp.CertificateStatus.GOOD,
				new Date(now - 60000), new Date(now + DAY), null);
		BasicOCSPResp response = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()), null, new Date(now - 60000));

		// The CA is added to the shared trusted list so that OCSPRevocationInfo accepts a response
		// signed by it.
		CertificateVerificationDataProvider.getInstance().addTrustedCertificateAuthority(ca);
		try {
			OCSPRevocationInfo info = new OCSPRevocationInfo(response, ca);
			// Two days ahead is past nextUpdate at one day, so the answer no longer holds; at now
			// it still reports VALID.
			assertFalse(info.isValid(signer, new Date(now + 2 * DAY)));
			assertEquals(Validity.VALID, info.getCertificateValidity(signer, new Date(now)));
		} finally {
			CertificateVerificationDataProvider.getInstance().removeTrustedCertificateAuthority(ca);
		}
	}
}
