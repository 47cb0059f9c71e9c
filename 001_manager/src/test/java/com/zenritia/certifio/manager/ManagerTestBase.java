package com.zenritia.certifio.manager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.cloud.context.restart.RestartEndpoint;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import standin.StandInServer;

/**
 * One manager for all tests, on the stand-in servers (the API's licence service with them), in the
 * working directory and home that the build gives the tests (config/ext.properties sets instance
 * ID 1, so the tray offers to change it, and the web server listens on port 24251). The restart
 * endpoint is a mock: a real restart would restart the test's context.
 */
@SpringBootTest(classes = ManagerTestApplication.class, properties = "lang=en", webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
abstract class ManagerTestBase {

    /**
     * One server for every test class, started once when the class loads.
     */
    static final StandInServer SERVER;
    static final Path HOME = Paths.get(System.getProperty("user.home"));
    static final Path CAPI_STORE = HOME.resolve("capi.p12");

    static {
        if (System.getenv("DISPLAY") == null) {
            // Without one, JavaFX cannot start and the update check at start would wait for it
            throw new IllegalStateException("The manager's tests need a display with a tray host (e.g. Xvfb and trayer, DISPLAY set)");
        }
        // This runs at class load, before the Spring context reads config/ext.properties, the
        // settings or the ini; every file and property used by the context must be in place here.
        try {
            Files.createDirectories(HOME);
            Files.createDirectories(Paths.get("config"));
            // Overwrites any earlier file, so each run starts with instance ID 1.
            Files.write(Paths.get("config/ext.properties"), "CFM_ID=1\n".getBytes());
            // Removes leftovers of earlier runs, so saved settings and the CAPI store start empty.
            Files.deleteIfExists(Paths.get("config/application.properties"));
            Files.deleteIfExists(CAPI_STORE);
            System.setProperty("standin.capi.store", CAPI_STORE.toString());
            // Port 0 lets the system pick a free port; all URLs come from getBaseUrl().
            SERVER = StandInServer.start(0);
            SERVER.setVersions("9.9.9", "9.9.9");
            // The licence (ACL) and usage-statistics services of the API: this stand-in server,
            // which refuses the licence
            Path ini = HOME.resolve("acl.ini");
            Files.writeString(ini, "acl_service_url = " + SERVER.getBaseUrl() + "/acl\nacl_signature_period_of_validity = 30\nstats_service_url = "
                    + SERVER.getBaseUrl() + "/stats\n");
            // Must be set before the context starts, since it points the API at the ini written
            // just above.
            System.setProperty("CSA_CONSIGNO_API_INI", ini.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    MockMvc mvc;

    @MockBean
    RestartEndpoint restartEndpoint;

    /**
     * Values registered here take precedence over the property files. The URL is read once, and
     * the lambdas return that captured value.
     */
    @DynamicPropertySource
    static void standInServers(final DynamicPropertyRegistry aRegistry) {
        String url = SERVER.getBaseUrl();
        aRegistry.add("certifiomanager.env.certifio.url", () -> url);
        aRegistry.add("certifiomanager.javascript.url", () -> url + "/js/version.js");
        // These are the same three PKI keys that ManagerTestApplication.pkiProperties reads.
        for (String pki : new String[] { "ccq", "ica1", "ica2" }) {
            aRegistry.add("certifiomanager.pki." + pki + ".dir.url", () -> url + "/dir");
            aRegistry.add("certifiomanager.pki." + pki + ".mgr.url", () -> url + "/ca");
        }
    }

    /**
     * A key pair certified by the stand-in CA.
     */
    static KeyStore.PrivateKeyEntry issue(final String aSubjectDn) throws Exception {
        // Generates a fresh 2048-bit RSA pair on every call.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X509Certificate[] chain = SERVER.issueCertificate(aSubjectDn, pair.getPublic());
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain);
    }

    /**
     * Adds the entry to a PKCS#12 file (an EPF profile, or the CAPI stand-in store), creating it.
     */
    static void store(final Path aFile, final String aPassword, final KeyStore.PrivateKeyEntry anEntry) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The same password opens an existing file, protects the new entry and protects the
        // rewritten file.
        if (Files.exists(aFile)) {
            try (var in = Files.newInputStream(aFile)) {
                ks.load(in, aPassword.toCharArray());
            }
        } else {
            // load(null, null) creates an empty store; a KeyStore must be loaded before
            // setKeyEntry.
            ks.load(null, null);
        }
        // The alias is "entry" followed by the current count. For example, a file holding 2
        // entries gets "entry2".
        ks.setKeyEntry("entry" + ks.size(), anEntry.getPrivateKey(), aPassword.toCharArray(), anEntry.getCertificateChain());
        // Truncates and rewrites the whole file with every entry.
        try (OutputStream out = Files.newOutputStream(aFile)) {
            ks.store(out, aPassword.toCharArray());
        }
    }
}
