package com.zenritia.consigno.sdk.signature.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.process.IProcessStore;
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
import java.security.Signature;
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
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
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

    private static final byte[] CONTENT = "content to sign".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path dir;

    private static AnnotationConfigApplicationContext context;
    private static KeyPair keys;
    private static X509Certificate certificate;

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        System.setProperty("CSA_PROCESS_STORE", dir.resolve("store").toString());
        System.setProperty("aclCacheLoader.location", dir.resolve("acl").toString());
        context = new AnnotationConfigApplicationContext(ProcessConfiguration.class, OnDiskProcessStore.class,
                ProcessStoreFactory.class, CMSSignatureRoom.class);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Signer"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name("CN=Signer"),
                keys.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @AfterAll
    static void tearDown() {
        context.close();
        System.clearProperty("CSA_PROCESS_STORE");
        System.clearProperty("aclCacheLoader.location");
    }

    /** Prepares a process as CMSSignatureRoom.startProcess does, and signs its bytes outside. */
    private static CMSExternalSignatureProcess prepare(byte[][] aSignature) throws Exception {
        ExternalSignatureCMSSignedDataGenerator signedDataGen = new ExternalSignatureCMSSignedDataGenerator();
        JcaCertStoreBuilder certs = new JcaCertStoreBuilder();
        certs.addCertificate(new org.bouncycastle.cert.X509CertificateHolder(certificate.getEncoded()));
        signedDataGen.addCertificatesAndCRLs(certs.build());
        ExternalSignatureSignerInfoGenerator signerGen = new ExternalSignatureSignerInfoGenerator("2.16.840.1.101.3.4.2.1", CMSSignedGenerator.ENCRYPTION_RSA);
        signerGen.setCertificate(certificate);
        byte[] bytesToSign = signerGen.getBytesToSign(PKCSObjectIdentifiers.data, new CMSProcessableByteArray(CONTENT), "BC");

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(bytesToSign);
        aSignature[0] = signature.sign();

        CMSExternalSignatureProcess process = new CMSExternalSignatureProcess();
        process.setSignedDataGen(signedDataGen);
        process.setSignerGen(signerGen);
        process.setOriginalData(CONTENT);
        return process;
    }

    private static void assertVerifies(CMSSignedData aSignedData) throws Exception {
        SignerInformation signer = aSignedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        assertEquals(1, aSignedData.getCertificates().getMatches(null).size());
    }

    @Test
    void detachedSignatureVerifiesOverTheContent() throws Exception {
        byte[][] signature = new byte[1][];
        IProcessStore store = context.getBean(ProcessStoreFactory.class).getDefaultProcessStore();
        store.store("p2", prepare(signature));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.getBean(CMSSignatureRoom.class).endProcess("p2", signature[0], out, false);

        assertVerifies(new CMSSignedData(new CMSProcessableByteArray(CONTENT), out.toByteArray()));
        // A changed content no longer verifies.
        SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray("other".getBytes(StandardCharsets.UTF_8)), out.toByteArray())
                .getSignerInfos().getSigners().iterator().next();
        assertThrows(CMSSignerDigestMismatchException.class, () -> signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }

    @Test
    void unknownOrIncompleteProcessIsRefused() throws Exception {
        CMSSignatureRoom room = context.getBean(CMSSignatureRoom.class);
        SdkException notFound = assertThrows(SdkException.class, () -> room.endProcess("missing", new byte[1], new ByteArrayOutputStream()));
        assertEquals(SdkError.SDK_PROCESS_NOT_FOUND.getCode(), notFound.getError().getCode());

        context.getBean(ProcessStoreFactory.class).getDefaultProcessStore().store("p3", prepare(new byte[1][]));
        assertThrows(SdkException.class, () -> room.endProcess("p3", null, new ByteArrayOutputStream()));
    }
}
