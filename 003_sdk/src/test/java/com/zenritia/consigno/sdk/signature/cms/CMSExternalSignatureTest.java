/*
 * Checks that the CMS signature room refuses to finish a process it cannot use. setUp registers
 * the Bouncy Castle provider and points the process store and ACL cache location into a temporary
 * directory. It then starts a Spring context with the store and the room, and builds a one-hour
 * self-signed RSA certificate. prepare assembles a process from that certificate and fixed
 * content, which the test stores under an id before calling endProcess with a null signature.
 */
package com.zenritia.consigno.sdk.signature.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.process.OnDiskProcessStore;
import com.zenritia.consigno.sdk.core.process.ProcessConfiguration;
import com.zenritia.consigno.sdk.core.process.ProcessStoreFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The external CMS signature: a process prepared in one run, stored on disk and completed in
 * another.
 */
class CMSExternalSignatureTest {

    /**
     * The same bytes are the content given to the signer generator and the original data set on
     * the process.
     */
    private static final byte[] CONTENT = "content to sign".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;

    private static AnnotationConfigApplicationContext context;
    private static X509Certificate certificate;

    @BeforeAll
    static void setUp() throws Exception {
        // prepare asks for the "BC" provider by name, so it must be registered first.
        Security.addProvider(new BouncyCastleProvider());
        // Both properties are set before the context is created and are cleared in tearDown, so
        // later tests in the same JVM do not inherit paths into a deleted temporary directory.
        System.setProperty("CSA_PROCESS_STORE", dir.resolve("store").toString());
        System.setProperty("aclCacheLoader.location", dir.resolve("acl").toString());
        context = new AnnotationConfigApplicationContext(ProcessConfiguration.class, OnDiskProcessStore.class,
                ProcessStoreFactory.class, CMSSignatureRoom.class);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Subject and issuer are both CN=Signer with serial 1. It is valid from one minute (60000
        // ms) before now to one hour (3600000 ms) after, so the certificate is current during the
        // test.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Signer"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name("CN=Signer"),
                keys.getPublic());
        // A critical key usage extension that allows only digital signatures.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        // Signed with the pair's own private key, which makes the certificate self-signed.
        certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @AfterAll
    static void tearDown() {
        context.close();
        System.clearProperty("CSA_PROCESS_STORE");
        System.clearProperty("aclCacheLoader.location");
    }

    /** Prepares a process as CMSSignatureRoom.startProcess does. */
    private static CMSExternalSignatureProcess prepare() throws Exception {
        ExternalSignatureCMSSignedDataGenerator signedDataGen = new ExternalSignatureCMSSignedDataGenerator();
        JcaCertStoreBuilder certs = new JcaCertStoreBuilder();
        certs.addCertificate(new org.bouncycastle.cert.X509CertificateHolder(certificate.getEncoded()));
        signedDataGen.addCertificatesAndCRLs(certs.build());
        ExternalSignatureSignerInfoGenerator signerGen = new ExternalSignatureSignerInfoGenerator("2.16.840.1.101.3.4.2.1", CMSSignedGenerator.ENCRYPTION_RSA);
        signerGen.setCertificate(certificate);
        signerGen.getBytesToSign(PKCSObjectIdentifiers.data, new CMSProcessableByteArray(CONTENT), "BC");

        CMSExternalSignatureProcess process = new CMSExternalSignatureProcess();
        process.setSignedDataGen(signedDataGen);
        process.setSignerGen(signerGen);
        process.setOriginalData(CONTENT);
        return process;
    }

    @Test
    void unknownOrIncompleteProcessIsRefused() throws Exception {
        CMSSignatureRoom room = context.getBean(CMSSignatureRoom.class);
        // An id that was never stored must fail with the not-found error, compared by its code.
        SdkException notFound = assertThrows(SdkException.class, () -> room.endProcess("missing", new byte[1], new ByteArrayOutputStream()));
        assertEquals(SdkError.SDK_PROCESS_NOT_FOUND.getCode(), notFound.getError().getCode());

        // Stored through the context's ProcessStoreFactory under "p3", so the id exists when
        // endProcess runs.
        context.getBean(ProcessStoreFactory.class).getDefaultProcessStore().store("p3", prepare());
        // This time the process is found, but a null signature must still be refused with
        // SdkException.
        assertThrows(SdkException.class, () -> room.endProcess("p3", null, new ByteArrayOutputStream()));
    }
}
