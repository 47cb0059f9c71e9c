/*
 * Writes an acl.ini that points the API's ACL and stats URLs at a local port, names it through a
 * system property, and starts StandInServer on the port the settings report. Events are then
 * pushed through AsyncUdcStrategy and UsageDataUpload. uploads() decodes what the server received
 * back into event types and rebuilds each event with UsageDataEventFactory, adding its JSON to the
 * shared decoded list. Files ending in .archive in the application store's stats folder hold
 * uploads that could not be sent. The threshold test stops and restarts the shared server on the
 * same port.
 */
package com.zenritia.consigno.api.udc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.acl.Settings;
import com.zenritia.consigno.api.utils.ApiUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Usage events: dropped while the licence is refused; behind that, the strategy the API installs
 * uploads them to the stand-in, archiving what it could not send until the next start.
 */
class UsageDataUploadTest {

	/**
	 * Folder where failed uploads are written as .archive files.
	 */
	private static final File ARCHIVES = new File(ApiUtils.getApplicationStore(), "stats");
	private static StandInServer server;
	private static int port;
	/** Each event received, decoded by the factory and written again as JSON. */
	private static final List<String> decoded = new ArrayList<>();

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// Binds an ephemeral loopback port only to learn a free number, then closes it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Path ini = dir.resolve("acl.ini");
		// Both the ACL and stats services point at the same port; the signature period of validity
		// is set to 30.
		Files.write(ini, ("acl_service_url = http://127.0.0.1:" + port + "/acl\nacl_signature_period_of_validity = 30\n"
				+ "stats_service_url = http://127.0.0.1:" + port + "/stats\n").getBytes(StandardCharsets.US_ASCII));
		System.setProperty("CSA_CONSIGNO_API_INI", ini.toString());
		// The settings are read once per JVM: use the port they name, whichever test set them
		port = URI.create(Settings.getStatsServiceUrl("key")).getPort();
		server = StandInServer.start(port);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** The event types of each upload received, decoded as UsageDataUpload sends them. */
	private static List<List<UsageDataEventType>> uploads() throws Exception {
		List<List<UsageDataEventType>> uploads = new ArrayList<>();
		// Each body is a form field data=, with 5 characters for that prefix. The value is
		// URL-decoded, then Base64-decoded, then gunzipped into a JSON array of events.
		for (String body : server.getStatsReceived()) {
			assertTrue(body.startsWith("data="));
			byte[] zipped = Base64.getDecoder().decode(URLDecoder.decode(body.substring(5), "UTF-8"));
			List<UsageDataEventType> types = new ArrayList<>();
			for (JsonNode event : new ObjectMapper().readTree(new GZIPInputStream(new ByteArrayInputStream(zipped)))) {
				// Rebuilt events are appended to the shared decoded list, which the threshold test
				// searches after calling uploads().
				UsageDataEvent read = UsageDataEventFactory.createFromJsonObj(event);
				types.add(read.getType());
				decoded.add(read.toJsonString());
			}
			uploads.add(types);
		}
		return uploads;
	}

	private static List<File> archives() {
		return Arrays.asList(ARCHIVES.listFiles((d, name) -> name.endsWith(".archive")));
	}

	@Test
	void eventsAreDroppedWhileTheApiIsUninitialised() throws Exception {
		// Recording happens before the initialised check, so the event goes in while the API is
		// uninitialised, and forceFlush must find nothing to send.
		AsyncUdcStrategy strategy = new AsyncUdcStrategy();
		new UsageDataService(strategy).recordEvent(new SignatureDataEvent(UsageDataEventType.SIGNATURE_PDF));
		assertFalse(ApiInitializer.INSTANCE.isInitialized());
		assertEquals(0, strategy.forceFlush());
		strategy.destroy();
	}

	@Test
	void eachStoredEventKeepsItsOwnOperatingSystem() throws Exception {
		// A fresh event is serialised, its osVersion is rewritten to 0.1, and it is parsed back.
		// The read event must keep the stored value, while a plain event carries the current
		// system's version.
		UsageDataEvent older = UsageDataEventFactory.createFromJsonString(new UsageDataEvent(UsageDataEventType.STAMP.toString())
				.toJsonString().replace("\"osVersion\":\"" + System.getProperty("os.version") + "\"", "\"osVersion\":\"0.1\""));
		UsageDataEvent newer = UsageDataEventFactory.createFromJsonString(new UsageDataEvent(UsageDataEventType.STAMP.toString()).toJsonString());
		assertTrue(older.toJsonString().contains("\"osVersion\":\"0.1\""), older.toJsonString());
		assertFalse(newer.toJsonString().contains("\"osVersion\":\"0.1\""), newer.toJsonString());
	}

	@Test
	void pushedEventsAreUploadedAtTheThresholdAndFailedUploadsWaitInTheArchive() throws Exception {
		AsyncUdcStrategy strategy = new AsyncUdcStrategy();
		// With a threshold of 2, the first push stays queued and forceFlush sends it, returning 1.
		// The next two pushes reach the threshold and are sent together, so the following
		// forceFlush returns 0.
		strategy.setThreshold(2);
		SignatureDataEvent signature = new SignatureDataEvent(UsageDataEventType.SIGNATURE_PDF);
		signature.addSignerInfo("CN=Signer", "0");
		strategy.push(signature);
		assertEquals(1, strategy.forceFlush());
		strategy.push(signature);
		ValidationDataEvent validation = new ValidationDataEvent(UsageDataEventType.VALIDATION_SIGNATURE_CMS);
		validation.addSignerInfo("CN=Validated Signer", "0");
		validation.setChecksumAlg("md5");
		validation.setChecksumValue("0123456789abcdef");
		strategy.push(validation);
		assertEquals(0, strategy.forceFlush()); // the threshold sent both
		strategy.destroy();
		assertTrue(uploads().contains(Arrays.asList(UsageDataEventType.SIGNATURE_PDF, UsageDataEventType.VALIDATION_SIGNATURE_CMS)));
		// the validation event's checksum and signers are read back from the upload
		assertTrue(decoded.stream().anyMatch(json -> json.contains("\"checksumAlg\":\"md5\",\"checksumValue\":\"0123456789abcdef\"")
				&& json.contains("\"signerDN\":\"CN=Validated Signer\"")), decoded.toString());
		// an event without ip, domain or licence key reads them back as null, not as the text "null"
		assertFalse(decoded.toString().contains(":\"null\""), decoded.toString());

		// The server is stopped, so this upload fails and must leave exactly one more archive
		// file.
		List<File> before = archives();
		server.stop();
		try {
			new UsageDataUpload().upload(Arrays.asList(new UsageDataEvent(UsageDataEventType.STAMP.toString())));
			assertEquals(before.size() + 1, archives().size());
		} finally {
			// Restarted on the same port in finally, so later uploads in this test, and the
			// AfterAll stop, still find a server.
			server = StandInServer.start(port);
		}
		// A new strategy's destroy must send the archived STAMP event and leave no archive files
		// behind.
		new AsyncUdcStrategy().destroy();
		assertTrue(archives().isEmpty());
		assertTrue(uploads().contains(Arrays.asList(UsageDataEventType.STAMP)));
	}
}
