/*
 * Wraps an optional MACSigner so that event signing can be switched off. Built with a shared key,
 * it passes every JWSSigner call to that signer. Built without a key, it reports itself off
 * through isOn.
 */
package com.zenritia.consigno.sdk.core.events;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSigner implements JWSSigner {

    private static final Logger logger = LoggerFactory.getLogger(EventSigner.class);

    /**
     * Null when the no-argument constructor is used. The three overriding methods below
     * dereference it, so callers must check isOn before using this object as a JWSSigner.
     */
    private MACSigner signer;

    public EventSigner() {
    }

    /**
     * MACSigner throws KeyLengthException for a key shorter than 256 bits, so a bad key fails at
     * construction rather than when the first event is signed.
     */
    public EventSigner(final byte[] aSharedKey) throws KeyLengthException {
        signer = new MACSigner(aSharedKey);
    }

    // Signing is only enabled when a shared key was provided
    public boolean isOn() {
        return signer != null;
    }

    @Override
    public Set<JWSAlgorithm> supportedJWSAlgorithms() {
        return signer.supportedJWSAlgorithms();
    }

    @Override
    public JCAContext getJCAContext() {
        return signer.getJCAContext();
    }

    @Override
    public Base64URL sign(JWSHeader header, byte[] signingInput) throws JOSEException {
        return signer.sign(header, signingInput);
    }

}
