/*
 * Drives the manager's REST endpoints through MockMvc, and once over real HTTP. It checks the
 * licence refusal, CORS refusal, listing, profile creation and recovery, signing, authentication,
 * token activation and the desktop file choosers. Profiles are PKCS12 files under HOME, written
 * with the shared password PW and certificates from issue(); CAPI certificates are stored in
 * CAPI_STORE. Activation codes and token sessions are registered on SERVER before the calls that
 * use them. Signatures come back as Base64 and are checked with BouncyCastle for CMS and with a
 * JCA Signature for PKCS1.5. Every request body is built by json from alternating names and
 * values.
 */
package com.zenritia.certifio.manager;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.zenritia.certifio.manager.actuator.JCEUnlimitedHealthCheck;
import com.zenritia.certifio.manager.config.ApplicationConfig;
import com.zenritia.certifio.manager.config.SystemConstants;
import com.zenritia.certifio.manager.services.RecurringTaskManager;

import iaik.pkcs.pkcs11.Module;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The manager's REST jobs, through its controllers, services and CORS filter.
 */
class ManagerControllersTest extends ManagerTestBase {

    /**
     * Origin header sent in the CORS test. The filter allows the local origin only through the
     * licence's ACL, so here it is refused.
     */
    private static final String LOCAL = "http://127.0.0.1:24250";
    /**
     * Password for every profile written by profile() and for the enrolment requests, so leaf()
     * can reopen created and recovered profiles with it.
     */
    private static final String PW = "Profile-Pw-1";

    @Autowired
    ApplicationContext context;

    @Autowired
    Environment environment;

    @Test
    void startStopsAtTheLicenceCheck() {
        // Constructing ApplicationConfig directly runs the licence validation, which throws
        // IllegalStateException. The exact message text is compared, so changing it breaks this
        // test.
        assertEquals("An error occurred while validating the application license.",
                assertThrows(IllegalStateException.class, () -> new ApplicationConfig(context, environment)).getMessage());
        // Behind it, the recurring licence refresh is scheduled
        assertTrue(context.getBean(ScheduledTaskHolder.class).getScheduledTasks().stream()
                .anyMatch(t -> t.toString().equals(RecurringTaskManager.class.getName() + ".refreshingLicence")));
    }

    @Test
    void descriptorAndCorsRefuseOriginsWithoutALicence() throws Exception {
        // The allowed origins, the local one with them, come from the licence's ACL: the licence
        // stand-in refuses it (and its refresh), so even the local one is refused.
        mvc.perform(get("/api/v1").header("Origin", LOCAL)).andExpect(status().isUnauthorized())
                .andExpect(header().doesNotExist("Access-Control-Allow-Origin"));
        // The filter itself answers a preflight from a refused origin with 403. No
        // Access-Control-Allow-Origin header is set; an allowed origin would have been echoed
        // back.
        mvc.perform(options("/api/v1/signatures").header("Origin", LOCAL).header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isForbidden()).andExpect(header().doesNotExist("Access-Control-Allow-Origin"));
    }

    @Test
    void windowsOnlyJobsAnswerOnThisSystem() throws Exception {
        // The ESP program is installed when the registry (stand-in: a properties file) names it
        Path registry = HOME.resolve("registry.properties");
        Properties keys = new Properties();
        keys.setProperty("HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\Entrust.EPF.File\\shell\\Open\\command\\", "\"" + registry + "\" /l \"%1\"");
        // The registry lookup is pointed at this file through a system property. The property is
        // cleared after the loop so later tests don't read it.
        System.setProperty("standin.registry", registry.toString());
        // The first pass writes the file with the key, so the check answers 200. keys.clear() then
        // empties the properties, so the second pass writes a file without the key and the check
        // answers 404.
        for (int status : new int[] { 200, 404 }) {
            try (OutputStream out = Files.newOutputStream(registry)) {
                keys.store(out, null);
            }
            mvc.perform(post("/api/v1/eesp/check")).andExpect(status().is(status));
            keys.clear();
        }
        System.clearProperty("standin.registry");
        // The ESP login only runs on Windows
        mvc.perform(post("/api/v1/certs/login").content("/profiles/user.epf")).andExpect(status().isOk());
    }

    @Test
    void listsKnownProfilesAndCapiCertificates() throws Exception {
        Path epf = profile("listed.epf", "CN=Listed User,OU=Tests,O=Stand-in,C=CA");
        Path list = Path.of(SystemConstants.MAC_CONSIGNO_EPF_LIST);
        Files.createDirectories(list.getParent());
        // The list holds the same profile twice, a path to a missing file and an empty line. The
        // assertions below expect exactly one entry, so the listing must drop duplicates, absent
        // files and blank lines.
        Files.writeString(list, epf + "\n" + HOME.resolve("gone.epf") + "\n\n" + epf + "\n");
        // The general listing and the EPF-only listing must both return that single profile as an
        // epf entry whose deviceId is its path.
        for (String uri : new String[] { "/api/v1/certs", "/api/v1/certs/epf" }) {
            mvc.perform(post(uri)).andExpect(status().isOk()).andExpect(jsonPath("$.code").value(0))
                    .andExpect(jsonPath("$.response.length()").value(1)).andExpect(jsonPath("$.response[0].type").value("epf"))
                    .andExpect(jsonPath("$.response[0].deviceId").value(epf.toString()));
        }
        // The CAPI certificate is matched by CN rather than by index, so other entries in the same
        // store don't affect the check.
        store(CAPI_STORE, "capi", issue("CN=Capi Lister,OU=Tests,O=Stand-in,C=CA"));
        mvc.perform(post("/api/v1/certs/mscapi")).andExpect(status().isOk())
                .andExpect(jsonPath("$.response[?(@.cn == 'Capi Lister')].org").value(hasItem("Tests")))
                .andExpect(jsonPath("$.response[?(@.cn == 'Capi Lister')].capi").value(hasItem(true)));
    }

    @Test
    void certificateInfoNeedsTheProfilePassword() throws Exception {
        Path epf = profile("info.epf", "CN=Info User,OU=Tests,O=Stand-in,C=CA");
        // With the right password, OU is returned as org, the type is epf and capi is false.
        mvc.perform(post("/api/v1/certs/epf/cert").contentType(MediaType.APPLICATION_JSON).content(json("epfPath", epf, "password", PW)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.response.cn").value("Info User"))
                .andExpect(jsonPath("$.response.org").value("Tests")).andExpect(jsonPath("$.response.type").value("epf"))
                .andExpect(jsonPath("$.response.capi").value(false));
        // A wrong password gives HTTP 401, and the body's code field carries the same value.
        mvc.perform(post("/api/v1/certs/epf/cert").contentType(MediaType.APPLICATION_JSON).content(json("epfPath", epf, "password", "Wrong-Pw-1")))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(401));
    }

    @Test
    void createsAndRecoversProfilesWithActivationCodes() throws Exception {
        // Each activation pairs a reference number and an authorization code with the subject the
        // CA certifies. Each pair is used once successfully below, and the first is used once more
        // to be refused.
        SERVER.addActivation("1001", "AAAA-BBBB-CCCC", "CN=Created User,O=Stand-in,C=CA");
        SERVER.addActivation("1002", "DDDD-EEEE-FFFF", "CN=Recovered User,O=Stand-in,C=CA");
        Path created = HOME.resolve("profiles/created.epf");
        Path recovered = HOME.resolve("profiles/recovered.epf");
        // Create and recover both write a profile at the given path, readable with PW. The leaf
        // certificate in it carries the subject registered for those codes.
        enrol("/api/v1/certs/create", created, "1001", "AAAA-BBBB-CCCC").andExpect(status().isOk());
        enrol("/api/v1/certs/recover", recovered, "1002", "DDDD-EEEE-FFFF").andExpect(status().isOk());
        assertEquals("CN=Created User,O=Stand-in,C=CA", leaf(created, PW).getSubjectX500Principal().getName());
        assertEquals("CN=Recovered User,O=Stand-in,C=CA", leaf(recovered, PW).getSubjectX500Principal().getName());
        // Newly written profiles must then appear in the EPF listing, next to anything listed
        // before.
        mvc.perform(post("/api/v1/certs/epf")).andExpect(jsonPath("$.response[*].deviceId", hasItems(created.toString(), recovered.toString())));
        // A used or wrong activation code: the CA answers -1686
        enrol("/api/v1/certs/create", HOME.resolve("profiles/refused.epf"), "1001", "AAAA-BBBB-CCCC").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(400)).andExpect(jsonPath("$.msg").value("Invalid Activation Code"));
    }

    @Test
    void signsEveryTypeWithAnEpfProfile() throws Exception {
        Path epf = profile("signer.epf", "CN=Epf Signer,O=Stand-in,C=CA");
        signEveryType(epf.toString(), PW, leaf(epf, PW));
        // XML is not a supported signature type, so the job answers 400 with code 1 in the body.
        mvc.perform(post("/api/v1/signatures").contentType(MediaType.APPLICATION_JSON).content(json("type", "XML", "data", "eA==", "deviceId", epf, "password", PW)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value(1));
    }

    @Test
    void signsEveryTypeWithACapiCertificate() throws Exception {
        KeyStore.PrivateKeyEntry entry = issue("CN=Capi Signer,O=Stand-in,C=CA");
        store(CAPI_STORE, "capi", entry);
        // With a null password the device ID is taken as a CAPI certificate. The ID is found
        // through the listing by its CN.
        signEveryType(capiDeviceId("Capi Signer"), null, (X509Certificate) entry.getCertificate());
    }

    @Test
    void authenticatesWithAProfileOrACapiCertificate() throws Exception {
        Path epf = profile("auth.epf", "CN=Auth User,O=Stand-in,C=CA");
        // The certificate as the page has it from /certs/epf/cert
        Map<String, Object> cert = JsonPath.read(mvc.perform(post("/api/v1/certs/epf/cert").contentType(MediaType.APPLICATION_JSON)
                .content(json("epfPath", epf, "password", PW))).andReturn().getResponse().getContentAsString(), "$.response");
        // The certificate map from /certs/epf/cert is sent back as it is, inside the auth request.
        // Its dn comes back with a space after each comma.
        auth(cert, PW).andExpect(status().isOk())
                .andExpect(jsonPath("$.response.cert.dn").value("CN=Auth User, O=Stand-in, C=CA"))
                .andExpect(jsonPath("$.response.signedData").isNotEmpty());
        // The same certificate with a wrong password is refused with 401.
        auth(cert, "Wrong-Pw-1").andExpect(status().isUnauthorized());
        store(CAPI_STORE, "capi", issue("CN=Capi Auth,O=Stand-in,C=CA"));
        // A CAPI certificate needs only its device ID, its type and the capi flag, with no
        // password.
        auth(Map.of("deviceId", capiDeviceId("Capi Auth"), "type", "mscapi", "capi", true), null).andExpect(status().isOk())
                .andExpect(jsonPath("$.response.signedData").isNotEmpty());
    }

    @Test
    void activatesAndInitialisesTokens() throws Exception {
        SERVER.addActivation("2001", "GGGG-HHHH-IIII", "CN=Token User,O=Stand-in,C=CA");
        // The first activation with these codes succeeds. The following capiDeviceId call asserts
        // that exactly one listed certificate has the registered CN.
        token("/activate", "pkiName", "ccq", "pin", "Pin-1234", "refNumber", "2001", "authCode", "GGGG-HHHH-IIII").andExpect(status().isOk());
        capiDeviceId("Token User");
        // Sending the same codes again fails with 500 and the message TOKEN_ACTIVATION_ERROR.
        token("/activate", "pkiName", "ccq", "pin", "Pin-1234", "refNumber", "2001", "authCode", "GGGG-HHHH-IIII")
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.msg").value("TOKEN_ACTIVATION_ERROR"));

        // Two sessions are registered with different second values. As the mismatch below shows,
        // only session-1 fits the token.
        SERVER.addTokenSession("session-1", "0000000000000001");
        SERVER.addTokenSession("session-2", "0000000000000999");
        // Init and overwrite both run on the same token with session-1. After each of them, the
        // first slot that holds a token must hold exactly two objects.
        for (String uri : new String[] { "/init", "/overwrite" }) {
            token(uri, "pin", "Pin-5678", "pkiName", "ccq", "sessionId", "session-1").andExpect(status().isOk());
            // The token holds the CA chain (root and issuing CA) and nothing else
            assertEquals(2, Module.getInstance(null, null).getSlotList(true)[0].getToken().getObjects().size());
        }
        // session-2 carries a different value, so init fails with TOKEN_MEMBERSHIP_MISMATCH.
        token("/init", "pin", "Pin-5678", "pkiName", "ccq", "sessionId", "session-2")
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.msg").value("TOKEN_MEMBERSHIP_MISMATCH"));
        // Without a pin the request fails validation and gets 400.
        token("/init", "pkiName", "ccq", "sessionId", "session-1").andExpect(status().isBadRequest());
    }

    @Test
    void picksProfilesFilesAndFoldersOnTheDesktop() throws Exception {
        Path epf = profile("picked.epf", "CN=Picked User,O=Stand-in,C=CA");
        // The default folder answer is the HOME path as a string.
        mvc.perform(post("/api/v1/filesystem/default")).andExpect(jsonPath("$.response").value(HOME.toString()));
        // /epf answers a certificate object whose deviceId is the chosen path. /file answers the
        // path itself, and /dir answers the chosen directory.
        assertEquals(epf.toString(), JsonPath.read(choosing(epf.toFile(), "/epf"), "$.response.deviceId"));
        assertEquals(epf.toString(), JsonPath.read(choosing(epf.toFile(), "/file"), "$.response"));
        assertEquals(HOME.toString(), JsonPath.read(choosing(HOME.toFile(), "/dir"), "$.response"));
    }

    @Test
    void serverOnItsPortHealthAndErrors() throws Exception {
        // The web server on 24250 + CFM_ID (1 here); a request failing validation is forwarded to /error as a POST
        String base = "http://127.0.0.1:24251";
        // Real HTTP against the running server, outside MockMvc, checks the port binding and the
        // actuator health JSON.
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> health = http.send(HttpRequest.newBuilder(URI.create(base + "/actuator/health")).build(), BodyHandlers.ofString());
        assertEquals(200, health.statusCode());
        assertEquals("UP", new JSONObject(health.body()).getString("status"));
        // The body has no pin, so init fails validation, and the real server also answers 400.
        assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(base + "/api/v1/token/init")).header("Content-Type", "application/json")
                .POST(BodyPublishers.ofString(json("pkiName", "ccq", "sessionId", "s"))).build(), BodyHandlers.discarding()).statusCode());
        // The JCE unlimited check is called directly on its bean and must report UP.
        assertEquals(Status.UP, context.getBean(JCEUnlimitedHealthCheck.class).health().getStatus());
        // A plain GET on /error answers 200 through MockMvc.
        mvc.perform(get("/error")).andExpect(status().isOk());
    }

    /**
     * Signs the same bytes as ENVELOPED, DETACHED and PKCS1.5 through the endpoint and verifies
     * each result against the given signer certificate.
     */
    private void signEveryType(final String aDeviceId, final String aPassword, final X509Certificate aSigner) throws Exception {
        byte[] data = "Data to sign".getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.getEncoder().encodeToString(data);
        // An enveloped CMS carries its content, so it is parsed on its own. A detached one is
        // verified only once the original bytes are supplied next to it.
        verifyCms(new CMSSignedData(sign("ENVELOPED", encoded, aDeviceId, aPassword)), data);
        verifyCms(new CMSSignedData(new CMSProcessableByteArray(data), sign("DETACHED", encoded, aDeviceId, aPassword)), data);

        // For PKCS1.5 the request data is a DER DigestInfo holding the SHA-256 hash of the data.
        // The raw signature returned must verify as SHA256withRSA over the original data, so the
        // endpoint has to sign the DigestInfo as given, without hashing it again.
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(aSigner.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(sign("PKCS1.5", Base64.getEncoder().encodeToString(digestInfo), aDeviceId, aPassword)));
    }

    private byte[] sign(final String aType, final String aData, final String aDeviceId, final String aPassword) throws Exception {
        // toBeDecoded is set on every call, so the endpoint Base64-decodes the data before
        // signing. Success answers 201, with the signature as Base64 in response.
        String body = mvc.perform(post("/api/v1/signatures").contentType(MediaType.APPLICATION_JSON)
                .content(json("type", aType, "data", aData, "deviceId", aDeviceId, "password", aPassword, "toBeDecoded", true)))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return Base64.getDecoder().decode((String) JsonPath.read(body, "$.response"));
    }

    private static void verifyCms(final CMSSignedData aCms, final byte[] aData) throws Exception {
        // Only the first signer is checked. Its certificate is looked up inside the CMS by signer
        // ID, so the signature must embed the signing certificate, or next() throws.
        SignerInformation signer = aCms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) aCms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The signed content must equal the original bytes. For a detached signature, that content
        // is what was passed in above.
        assertArrayEquals(aData, (byte[]) aCms.getSignedContent().getContent());
    }

    private ResultActions enrol(final String anUri, final Path aPath, final String aRef, final String aCode) throws Exception {
        // Every enrolment uses PW and the PKI name ccq, and only the path and the codes vary.
        return mvc.perform(post(anUri).contentType(MediaType.APPLICATION_JSON)
                .content(json("path", aPath, "referenceNumber", aRef, "authorizationCode", aCode, "password", PW, "pkiName", "ccq")));
    }

    private ResultActions auth(final Map<String, Object> aCert, final String aPassword) throws Exception {
        // Signs a fixed challenge string. A null password leaves the password field out of the
        // body, as json explains.
        return mvc.perform(post("/api/v1/auth").contentType(MediaType.APPLICATION_JSON).content(json("cert", aCert, "data", "challenge-42", "password", aPassword)));
    }

    private ResultActions token(final String anUri, final Object... someFields) throws Exception {
        // Posts the name and value pairs as JSON to /api/v1/token followed by the given suffix.
        return mvc.perform(post("/api/v1/token" + anUri).contentType(MediaType.APPLICATION_JSON).content(json(someFields)));
    }

    /**
     * The device ID of the CAPI certificate with this CN, as the listing gives it.
     */
    private String capiDeviceId(final String aCn) throws Exception {
        String body = mvc.perform(post("/api/v1/certs/mscapi")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        List<String> ids = JsonPath.read(body, "$.response[?(@.cn == '" + aCn + "')].deviceId");
        // Exactly one certificate with this CN must be listed. The whole body becomes the failure
        // message, to show what was listed instead.
        assertEquals(1, ids.size(), body);
        return ids.get(0);
    }

    /**
     * Calls a file system job, picking the file in the chooser it opens.
     */
    private String choosing(final File aChoice, final String anUri) throws Exception {
        // The request runs on another thread because the endpoint answers only after the chooser
        // closes. unchecked wraps the checked exceptions that MockMvc declares.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(unchecked(() ->
                mvc.perform(post("/api/v1/filesystem" + anUri)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString()));
        JFileChooser chooser = null;
        // Polls up to 200 times, 100 ms apart (about 20 seconds), over every showing window, and
        // keeps the first JFileChooser found.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                chooser = w.isShowing() && chooser == null ? find(w) : chooser;
            }
        }
        final JFileChooser c = chooser;
        // The selection and approval run on the Swing event thread. Approving closes the dialog,
        // the request then finishes, and its answer is awaited for up to 20 seconds.
        SwingUtilities.invokeAndWait(() -> {
            c.setSelectedFile(aChoice);
            c.approveSelection();
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    /**
     * Depth-first search of the component tree that returns the first JFileChooser, or null if
     * there is none.
     */
    private static JFileChooser find(final Component aComponent) {
        if (aComponent instanceof JFileChooser) {
            return (JFileChooser) aComponent;
        }
        if (aComponent instanceof Container) {
            for (Component child : ((Container) aComponent).getComponents()) {
                JFileChooser found = find(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Turns a Callable into a Supplier for supplyAsync and rethrows any exception as
     * IllegalStateException, keeping the cause.
     */
    private static <T> java.util.function.Supplier<T> unchecked(final Callable<T> aCall) {
        return () -> {
            try {
                return aCall.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static Path profile(final String aName, final String aSubjectDn) throws Exception {
        Path epf = HOME.resolve(aName);
        // Any earlier file with this name is deleted first, so each test starts from a fresh
        // profile written with PW.
        Files.deleteIfExists(epf);
        store(epf, PW, issue(aSubjectDn));
        return epf;
    }

    private static X509Certificate leaf(final Path anEpf, final String aPassword) throws Exception {
        // Opens the profile as PKCS12 with the given password and returns the certificate under
        // its first alias.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(anEpf)) {
            ks.load(in, aPassword.toCharArray());
        }
        return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }

    /**
     * Arguments alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException.
     * Path values become strings. A null value leaves the field out, because org.json's put
     * removes the key for null.
     */
    private static String json(final Object... someFields) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < someFields.length; i += 2) {
            Object v = someFields[i + 1];
            o.put((String) someFields[i], v instanceof Path ? v.toString() : v);
        }
        return o.toString();
    }
}
