package com.zenritia.consigno.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiInitializationError;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The licence check as the API meets it: the licence service (the stand-in) refuses the key, so
 * the API stays uninitialised and refuses to work.
 */
class LicenceRefusalTest {

	private static StandInServer server;

	@BeforeAll
	static void pointTheSettingsAtTheStandIn(@TempDir Path dir) throws Exception {
		server = StandInServer.start(0);
		Path ini = dir.resolve("acl.ini");
		// The settings file points the ACL and statistics services at the local server, and the
		// CSA_CONSIGNO_API_INI property names that file.
		Files.write(ini, ("acl_service_url = " + server.getBaseUrl() + "/acl\n"
				+ "acl_signature_period_of_validity = 30\n"
				+ "stats_service_url = " + server.getBaseUrl() + "/stats\n").getBytes(StandardCharsets.US_ASCII));
		System.setProperty("CSA_CONSIGNO_API_INI", ini.toString());
		// The ACL cache lives in the fresh temp directory, which is empty at start.
		System.setProperty("aclCacheLoader.location", dir.resolve("acl").toString());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void refusedLicenceLeavesTheApiUninitialised() throws Exception {
		// A key the service refuses gives ACL_NOT_FOUND. After that the API stays uninitialised,
		// and refreshLicense cannot bring it back.
		APIInitializationException refusal = assertThrows(APIInitializationException.class,
				() -> ApiInitializer.INSTANCE.validateLicense("not-a-licence", "test", "1.0"));
		assertEquals(ApiInitializationError.ACL_NOT_FOUND, refusal.getError());
		assertFalse(ApiInitializer.INSTANCE.isInitialized());
		assertFalse(ApiInitializer.INSTANCE.refreshLicense());

		ValidationContext ctx = new ValidationContext();
		ctx.setSignatureType(SignatureType.ENVELOPED);
		// Any later use fails with API_NOT_INITIALIZED, an error distinct from the refusal's own.
		APIInitializationException notInitialized = assertThrows(APIInitializationException.class,
				() -> new SignatureFactory().create(ctx));
		assertEquals(ApiInitializationError.API_NOT_INITIALIZED, notInitialized.getError());
	}
}
