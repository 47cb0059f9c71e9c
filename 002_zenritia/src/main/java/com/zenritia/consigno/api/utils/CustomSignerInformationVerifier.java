/*
 * Extends BouncyCastle's SignerInformationVerifier so that the certificate it reports for a signer
 * is typed as a NoExpirationX509CertificateHolder. The constructor passes all four providers
 * straight to the superclass, which does the verification. Only the certificate accessor is
 * changed: it wraps whatever holder the superclass returns.
 */
package com.zenritia.consigno.api.utils;

import java.io.IOException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Same as the super class, but the associated certificate is returned as a {@link NoExpirationX509CertificateHolder}.
 * 
 */
public class CustomSignerInformationVerifier extends SignerInformationVerifier {

    private static final Logger logger = LoggerFactory.getLogger(CustomSignerInformationVerifier.class.getName());

    public CustomSignerInformationVerifier(CMSSignatureAlgorithmNameGenerator sigNameGenerator, SignatureAlgorithmIdentifierFinder sigAlgorithmFinder, ContentVerifierProvider verifierProvider, DigestCalculatorProvider digestProvider) {
        super(sigNameGenerator, sigAlgorithmFinder, verifierProvider, digestProvider);
    }

    /**
     * Get the associated certificate holder as a {@link NoExpirationX509CertificateHolder}.
     * @return the certificate holder (see {@link NoExpirationX509CertificateHolder}).
     */
    @Override
    public NoExpirationX509CertificateHolder getAssociatedCertificate() {
        // This runs on every call, so each call builds a new wrapper object rather than returning
        // a cached one.
        final X509CertificateHolder certHolder = super.getAssociatedCertificate();
        try {
            // Building the wrapper from the holder can throw IOException. That case is logged
            // below, and the method then falls back to a cast of the unwrapped holder.
            return new NoExpirationX509CertificateHolder(certHolder);
        } catch (IOException e) {
            logger.error("Error reading X509CertificateHolder", e);
        }
        return (NoExpirationX509CertificateHolder) certHolder;
    }
}
