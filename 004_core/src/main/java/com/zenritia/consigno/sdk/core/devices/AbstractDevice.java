/*
 * Base device that builds a signing identity from the key store a subclass supplies through
 * getKeyStore. The first alias yielding a private key provides the key, the signer certificate and
 * the chain. The identity is cached in a field, so later calls return it whatever credentials they
 * pass. Subclasses can name a JCE provider and react to the new identity through two hooks.
 */
package com.zenritia.consigno.sdk.core.devices;

import com.zenritia.consigno.api.signature.DigitalIdentity;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDevice implements IDevice {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDevice.class);

    private IDigitalIdentity digitalIdentity;

    /**
     * Synchronized so concurrent callers build the identity once; any exception in the build,
     * including from the hooks, is wrapped as SdkException with
     * DEVICE_CANNOT_LOAD_DIGITAL_IDENTITY.
     */
    @Override
    public synchronized IDigitalIdentity getDigitalIdentity(SecureCredentials aCredentials) throws SdkException {

        logger.debug("Retrieving digital identity using secure credentials.");

        if (digitalIdentity != null) {
            logger.debug("digital identity already created.");
            return digitalIdentity;
        }

        try {
            KeyStore ks = getKeyStore(aCredentials);

            Enumeration<String> aliases = ks.aliases();
            PrivateKey pk = null;
            String alias = null;
            while(aliases.hasMoreElements()) {
                String aliasName = aliases.nextElement();
                // Each key is first read with no password; only when that is unrecoverable is the
                // credentials' password tried.
                try {
                    pk = (PrivateKey) ks.getKey(aliasName, null);
                }catch(UnrecoverableKeyException e){
                    pk = (PrivateKey) ks.getKey(aliasName, aCredentials.getPassword());
                }
                // Stops at the first alias that yields a key; aliases holding only certificates
                // return null and are skipped.
                if(pk != null){
                    alias = aliasName;
                    break;
                }
            }
        X509Certificate signerCert = (X509Certificate)ks.getCertificate(alias);

            Certificate[] aCertificateChain = ks.getCertificateChain(alias);

            // Converts the generic chain to X509Certificate[]; the signer certificate is also
            // passed on its own as a one-element array.
            X509Certificate[] chain = Arrays.copyOf(aCertificateChain, aCertificateChain.length, X509Certificate[].class);

            String jceProvider = getJceProvider();

            // A null provider name selects the DigitalIdentity constructor without a provider.
            if (jceProvider == null) {
                digitalIdentity = new DigitalIdentity(new X509Certificate[]{signerCert}, chain, pk);
            }
            else {
                digitalIdentity = new DigitalIdentity(new X509Certificate[]{signerCert}, chain, pk, jceProvider);
            }

            postDigitalIdentityCreation(digitalIdentity);

        }
        catch (Exception e) {
            throw new SdkException(SdkError.DEVICE_CANNOT_LOAD_DIGITAL_IDENTITY, e);
        }
        return digitalIdentity;
    }

    protected void postDigitalIdentityCreation(IDigitalIdentity anIdentity) {
    }

    protected String getJceProvider() {
        return null;
    }
}
