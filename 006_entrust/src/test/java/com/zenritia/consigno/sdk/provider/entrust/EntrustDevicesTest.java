/*
 * Builds a Spring context in which the provider configurations register their device factories in
 * a shared DeviceFactoryRegistry, then drives the "epf" and "mscapi" devices through that
 * registry. A throwaway RSA root signs every certificate, and store writes a PKCS#12 file into the
 * temporary directory holding a signing key, its leaf and the root. Each test makes its own key
 * pair and file, gets a digital identity from the device and checks it with assertSigns. It then
 * checks the failure path: a wrong password for the profile, and an unknown thumbprint for the
 * store.
 */
package com.zenritia.consigno.sdk.provider.entrust;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.entrust.toolkit.exceptions.UserBadPasswordException;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.sdk.core.credentials.NullSecureCredentials;
import com.zenritia.consigno.sdk.core.credentials.StringSecureCredentials;
import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.provider.ProviderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The "epf" and "mscapi" devices as the SDK's configuration registers them.
 */
class EntrustDevicesTest {

    /**
     * JUnit fills this static directory once for the class, so every file that store writes stays
     * until all tests have run.
     */
    @TempDir
    static Path dir;

    private static AnnotationConfigApplicationContext context;
    private static KeyPair caKeys;
    private static X509Certificate root;

    /**
     * DeviceFactoryRegistry is registered before refresh so that each factory's PostConstruct,
     * such as MSCAPIDeviceFactory's, finds it and adds itself. The CA key pair must exist before
     * certificate is first called, since certificate signs with it.
     */
    @BeforeAll
    static void setUp() throws Exception {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(DeviceFactoryRegistry.class);
        context.register(ProviderConfiguration.class, EntrustProviderConfiguration.class);
        context.refresh();
        caKeys = keyPair();
        root = certificate("CN=Test Root", "CN=Test Root", caKeys.getPublic(), new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
    }

    @AfterAll
    static void tearDown() {
        // Clears the property that CertStore reads its file path from, so later code in the same
        // JVM sees an empty store.
        System.clearProperty("standin.capi.store");
        context.close();
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Every certificate, the root included, is signed with the CA private key, so each leaf chains
     * to root. The serial comes from the nanosecond clock, and validity runs from 60000 ms before
     * now to 3600000 ms after it.
     */
    private static X509Certificate certificate(String anIssuer, String aSubject, PublicKey aKey, KeyUsage aKeyUsage) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(anIssuer), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name(aSubject), aKey);
        builder.addExtension(Extension.keyUsage, true, aKeyUsage);
        // Only a self-signed certificate, that is the root, gets the critical CA basic constraint.
        if (anIssuer.equals(aSubject)) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    /** A PKCS#12 file holding one key entry (key password = store password) and its chain. */
    private static File store(String aName, String aPassword, KeyPair aKeys) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The leaf carries digitalSignature because MSCAPIDevice keeps only certificates whose key
        // usage bit 0 is set; without it the thumbprint lookup would fail.
        X509Certificate leaf = certificate("CN=Test Root", "CN=User", aKeys.getPublic(), new KeyUsage(KeyUsage.digitalSignature));
        // The mscapi test reads the certificate back under the alias "key" to compute its
        // thumbprint.
        store.setKeyEntry("key", aKeys.getPrivate(), aPassword.toCharArray(), new Certificate[] { leaf, root });
        File file = dir.resolve(aName).toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, aPassword.toCharArray());
        }
        return file;
    }

    /**
     * Looks the factory up in the registry by type, as the SDK resolves a device attribute key, so
     * the test also checks that each factory is registered under its name.
     */
    private static IDevice createDevice(String aType, String anId) throws SdkException {
        return context.getBean(DeviceFactoryRegistry.class).getFactory(aType).createDevice(anId);
    }

    /** The identity signs with the Entrust provider, and hands out the certificates CMS signing needs. */
    private static void assertSigns(IDigitalIdentity anIdentity, PublicKey aPublicKey) throws Exception {
        assertEquals(aPublicKey, anIdentity.getSigningCertificate().getPublicKey());
        assertEquals(2, anIdentity.getCertificateChain().length);
        // The chain must be exactly leaf then root, matching what store put into the key entry.
        assertEquals(root, anIdentity.getCertificateChain()[1]);
        for (X509Certificate cert : anIdentity.getCertificateChain()) {
            // Each element must be an IAIK certificate, which User.login builds from every
            // certificate's encoding.
            assertInstanceOf(iaik.x509.X509Certificate.class, cert);
        }
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        // Signing uses the identity's own provider, while verifying uses the default provider with
        // the generated public key, so a pass shows that the private key belongs to that key pair.
        Signature signer = Signature.getInstance("SHA256withRSA", anIdentity.getSecurityProviderName());
        signer.initSign(anIdentity.getPrivateKey());
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(aPublicKey);
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    void epfProfileOpensWithItsPasswordOnly() throws Exception {
        KeyPair keys = keyPair();
        // The profile is a PKCS#12 file under an epf name, opened with the store password, which
        // is also the key password.
        String path = store("user.epf", "secret", keys).getAbsolutePath();

        assertSigns(createDevice("epf", path).getDigitalIdentity(new StringSecureCredentials("secret".toCharArray())), keys.getPublic());

        SdkException e = assertThrows(SdkException.class,
                () -> createDevice("epf", path).getDigitalIdentity(new StringSecureCredentials("wrong".toCharArray())));
        // The manager answers 401 on this root cause.
        assertInstanceOf(UserBadPasswordException.class, ExceptionUtils.getRootCause(e));
    }

    @Test
    void mscapiSignsWithTheCertificateNamedByItsThumbprint() throws Exception {
        KeyPair signing = keyPair();
        File capi = store("capi.p12", "capi", signing);
        // CertStore loads its file from this property; the file's password "capi" equals the
        // default of standin.capi.password, so no password property is set.
        System.setProperty("standin.capi.store", capi.getAbsolutePath());
        // The thumbprint is the lowercase SHA-1 hex of the leaf's DER encoding, the same key that
        // MSCAPIDevice.readStore builds its map with.
        String thumbprint = DigestUtils.sha1Hex(KeyStore.getInstance(capi, "capi".toCharArray()).getCertificate("key").getEncoded());

        // NullSecureCredentials is enough, since MSCAPIKeystore logs in with a null password.
        assertSigns(createDevice("mscapi", thumbprint).getDigitalIdentity(new NullSecureCredentials()), signing.getPublic());

        // No certificate's thumbprint is "00ff", so getKeyStore throws DEVICE_CANNOT_FIND before
        // any login is tried.
        SdkException e = assertThrows(SdkException.class, () -> createDevice("mscapi", "00ff").getKeyStore(new NullSecureCredentials()));
        assertEquals(SdkError.DEVICE_CANNOT_FIND.getCode(), e.getError().getCode());
    }
}
