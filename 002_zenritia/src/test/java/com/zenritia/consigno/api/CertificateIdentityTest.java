package com.zenritia.consigno.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;
import com.zenritia.consigno.api.signature.EntrustCapiLoader;
import com.zenritia.consigno.api.signature.EpfFileStoreLoader;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.api.signature.Pkcs12FileStoreLoader;
import com.zenritia.consigno.api.utils.DNUtils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Identities named by URI (EPF, PKCS#12, CAPI) with certificates of the stand-in CA; the licence is
 * refused, so the loaders that {@link Certificate#getDigitalIdentity()} runs are tested behind it.
 */
class CertificateIdentityTest {

	private static StandInServer server;
	private static KeyPair pair;
	private static X509Certificate[] chain;
	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		server = StandInServer.start(0);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		pair = generator.generateKeyPair();
		// chain[0] is the holder's certificate, and assertIdentity compares any loaded chain
		// against this whole array, in order.
		chain = server.issueCertificate("CN=Identity Holder,O=Test,C=CA", pair.getPublic());
		// All three files are PKCS#12 stores. The tests below type id.epf as EPF and id.p12 as
		// P12, so only the name tells them apart.
		for (String name : new String[] { "id.epf", "id.p12", "capi.p12" }) {
			// The capi store gets the password "capi" and the other two get "secret". The tests
			// pass "secret" back explicitly, while the CAPI test never passes any password.
			String password = name.startsWith("capi") ? "capi" : "secret";
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			// The tests ask for the alias "signer" by name, and asking for "other" must fail.
			store.setKeyEntry("signer", pair.getPrivate(), password.toCharArray(), chain);
			try (OutputStream out = Files.newOutputStream(dir.resolve(name))) {
				store.store(out, password.toCharArray());
			}
		}
	}

	@AfterAll
	static void tearDown() {
		// The CAPI store path set by one test is a JVM-wide property, so it is cleared here to
		// keep it out of later test classes.
		System.clearProperty("standin.capi.store");
		server.stop();
	}

	private static String uri(String aName) {
		return dir.resolve(aName).toUri().toString();
	}

	private static void assertIdentity(IDigitalIdentity anIdentity) {
		assertEquals(chain[0], anIdentity.getSigningCertificate());
		assertArrayEquals(chain, anIdentity.getCertificateChain());
		// Keys are compared by their encoded bytes, because key objects from different providers
		// need not be equal as objects.
		assertArrayEquals(pair.getPrivate().getEncoded(), anIdentity.getPrivateKey().getEncoded());
	}

	@Test
	void refusedLicenceRefusesTheLoadedIdentity() throws Exception {
		// Going through Certificate runs the licence check, which refuses. The tests below call
		// the loaders directly, to reach the code behind that check.
		APIInitializationException refusal = assertThrows(APIInitializationException.class,
				() -> new Certificate(uri("id.epf"), "secret").getDigitalIdentity());
		assertEquals(ApiInitializationError.API_NOT_INITIALIZED, refusal.getError());
	}

	@Test
	void epfProfileOpensWithItsPasswordOnly() throws Exception {
		Certificate certificate = new Certificate(uri("id.epf"), "secret");
		assertEquals(IdentityStoreFactory.IdentityStoreType.EPF, certificate.getIdentityStoreType());
		assertIdentity(new EpfFileStoreLoader().getDigitalIdentity(certificate));

		// A wrong profile password must surface as CERTIFICATE_EXCEPTION.
		ApiException wrong = assertThrows(ApiException.class,
				() -> new EpfFileStoreLoader().getDigitalIdentity(new Certificate(uri("id.epf"), "wrong")));
		assertEquals(ApiError.CERTIFICATE_EXCEPTION, wrong.getError());
	}

	@Test
	void p12FileGivesTheKeyAndChainOfItsAlias() throws Exception {
		PasswordHolder password = new PasswordHolder("secret");
		Certificate certificate = new Certificate(uri("id.p12"), password, "signer", password);
		assertEquals(IdentityStoreFactory.IdentityStoreType.P12, certificate.getIdentityStoreType());
		assertIdentity(new Pkcs12FileStoreLoader().getDigitalIdentity(certificate));

		// A wrong store password fails, and so does an alias the store lacks.
		assertThrows(ApiException.class, () -> new Pkcs12FileStoreLoader()
				.getDigitalIdentity(new Certificate(uri("id.p12"), new PasswordHolder("wrong"), "signer", password)));
		assertThrows(ApiException.class, () -> new Pkcs12FileStoreLoader()
				.getDigitalIdentity(new Certificate(uri("id.p12"), password, "other", password)));
	}

	@Test
	void capiStoreHidesCertificatesTheLicenceDoesNotAuthorise() throws Exception {
		System.setProperty("standin.capi.store", dir.resolve("capi.p12").toString());
		// The subject is read in IAIK's DN form, so that it matches the URI path as DNUtils
		// compares them.
		String name = new iaik.x509.X509Certificate(chain[0].getEncoded()).getSubjectDN().getName();
		Certificate certificate = new Certificate(DNUtils.MSCAPI_PREFIX + name);
		assertEquals(IdentityStoreFactory.IdentityStoreType.MSCAPI, certificate.getIdentityStoreType());
		assertTrue(DNUtils.matches(name, certificate.getURIPath()));

		// The store holds the certificate, yet no identity is listed: under a refused licence none
		// is authorised, so the loader fails as well.
		assertTrue(new CapiIdentityStore().getCertificateIdentities().isEmpty());
		assertThrows(ApiException.class, () -> new EntrustCapiLoader().getDigitalIdentity(certificate));
	}
}
