package com.zenritia.consigno.sdk.core.cli;

import com.entrust.toolkit.credentials.UALUtil;
import com.entrust.toolkit.util.SecureStringBuffer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.zenritia.consigno.api.ApiObjects;
import com.zenritia.consigno.sdk.core.SDK;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import standin.StandInServer;

/**
 * Inputs of the command tests, made once per JVM: a signer's key with its chain from the stand-in
 * CA, its EPF profile (PKCS#12) and a UAL of the profile's password, the same identity in the
 * stand-in CAPI store, a small PDF with a blank signature field, that PDF signed, a file to sign
 * and its enveloped and detached CMS signatures. The SDK is started as the launcher starts it; the licence check
 * that comes next (and refuses) is left out: the tests call the launcher's part after it.
 */
final class CommandFixture {

    private static final String PASSWORD = "profile-password";

    static final Path DIR;
    static final StandInServer SERVER;
    static final KeyPair KEYS;
    static final X509Certificate[] CHAIN;
    static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);

    static final String EPF, UAL, PDF, SIGNED_PDF, DATA_FILE, CMS, DETACHED, CERTIFICATE, ISSUER;

    static {
        try {
            DIR = Files.createTempDirectory("sdk-commands");
            // The fixture lives for the whole JVM, so the directory is removed only at exit.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(DIR.toFile())));
            SERVER = StandInServer.start(0);
            String ini = "acl_service_url = " + SERVER.getBaseUrl() + "/acl\nacl_signature_period_of_validity = 30\n"
                    + "stats_service_url = " + SERVER.getBaseUrl() + "/stats\n";
            // All locations are set before SDK.INSTANCE.init below, which reads them.
            System.setProperty("CSA_CONSIGNO_API_INI", file("acl.ini", ini.getBytes(StandardCharsets.US_ASCII)));
            System.setProperty("aclCacheLoader.location", DIR.resolve("acl").toString());
            System.setProperty("CSA_WORKING_DIR", DIR.resolve("wrk").toString());
            System.setProperty("CSA_PROCESS_STORE", DIR.resolve("store").toString());
            System.setProperty("standin.ual.key", DIR.resolve("ual.key").toString());
            System.setProperty("standin.capi.store", DIR.resolve("capi.p12").toString());

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
            // CHAIN[0] is the signer and CHAIN[1] its issuer, so the chain returned must hold at
            // least two certificates.
            CHAIN = SERVER.issueCertificate("CN=Command Signer,O=Test,C=CA", KEYS.getPublic());
            EPF = keyStore("signer.epf", PASSWORD);
            // The same key and chain under another password, at the path that standin.capi.store
            // names.
            keyStore("capi.p12", "capi");
            try (OutputStream out = new FileOutputStream(DIR.resolve("signer.ual").toFile())) {
                UALUtil.bind(new SecureStringBuffer(PASSWORD.toCharArray()), out);
            }
            UAL = DIR.resolve("signer.ual").toString();
            CERTIFICATE = file("signer.cer", CHAIN[0].getEncoded());
            ISSUER = file("issuer.cer", CHAIN[1].getEncoded());
            DATA_FILE = file("data.txt", DATA);

            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            Document document = new Document();
            PdfWriter writer = PdfWriter.getInstance(document, pdf);
            document.open();
            document.add(new Paragraph("A contract"));
            PdfFormField field = PdfFormField.createSignature(writer);
            // Spans 72,600 to 272,680, a field 200 by 80 points.
            field.setWidget(new Rectangle(72, 600, 272, 680), PdfAnnotation.HIGHLIGHT_INVERT);
            field.setFieldName("Signature1");
            field.setFlags(PdfAnnotation.FLAGS_PRINT);
            writer.addAnnotation(field);
            document.close();
            PDF = file("document.pdf", pdf.toByteArray());

            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            // '\0' keeps the PDF version of the document being signed.
            PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf.toByteArray()), signed, '\0');
            stamper.getSignatureAppearance().setCrypto(KEYS.getPrivate(), CHAIN, null, PdfSignatureAppearance.WINCER_SIGNED);
            stamper.close();
            SIGNED_PDF = file("signed.pdf", signed.toByteArray());

            CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
            cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate()), CHAIN[0]));
            cms.addCertificates(new JcaCertStore(Arrays.asList(CHAIN)));
            // The same generator runs twice: true embeds DATA in the .p7m, false leaves it out, so
            // DETACHED verifies only when given DATA.
            CMS = file("data.txt.p7m", cms.generate(new CMSProcessableByteArray(DATA), true).getEncoded());
            DETACHED = file("data.txt.p7s", cms.generate(new CMSProcessableByteArray(DATA), false).getEncoded());

            SDK.INSTANCE.init();
            // The licence step starts the API's usage data service, which the validations report to.
            ApiObjects.INSTANCE.getUsageDataService();
        } catch (Exception e) {
            // A failure here makes every later use of the class fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private CommandFixture() {
    }

    static String file(String aName, byte[] aContent) throws Exception {
        return Files.write(DIR.resolve(aName), aContent).toString();
    }

    /** A PKCS#12 file holding the signer's key (key password = store password) and chain. */
    private static String keyStore(String aName, String aPassword) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The key password equals the store password, so one password opens both.
        store.setKeyEntry("signer", KEYS.getPrivate(), aPassword.toCharArray(), CHAIN);
        try (OutputStream out = new FileOutputStream(DIR.resolve(aName).toFile())) {
            store.store(out, aPassword.toCharArray());
        }
        return DIR.resolve(aName).toString();
    }

    /** What a launcher run printed on stdout, and its last line read as the JSON response. */
    record Output(String text, JsonNode json) {
        int code() {
            // The response must carry a "code" field.
            return json.get("code").asInt();
        }
    }

    /** Runs {@link SDKCLI#run(String[])}, the launcher's part after the licence check. */
    static Output run(String... args) throws Exception {
        String text = stdout(() -> SDKCLI.run(args)).trim();
        // With no newline, lastIndexOf gives -1 and the start is 0, so the whole text is the last
        // line.
        String last = text.substring(text.lastIndexOf('\n') + 1);
        // Anything before the first '{' on that line is skipped.
        return new Output(text, new ObjectMapper().readTree(last.substring(last.indexOf('{'))));
    }

    /** What the given run prints on stdout. */
    static String stdout(Runnable aRun) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so output written before an exception is still captured.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            aRun.run();
        } finally {
            // Restored even when the run throws, so later tests print to the real stdout.
            System.setOut(stdout);
        }
        return out.toString("UTF-8");
    }
}
