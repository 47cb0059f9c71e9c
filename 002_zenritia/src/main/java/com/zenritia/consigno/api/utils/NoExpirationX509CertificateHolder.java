package com.zenritia.consigno.api.utils;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Certificate holder where the <code>isValidOn</code> operation is a no-op: it always reports the certificate as valid.
 */
public class NoExpirationX509CertificateHolder extends X509CertificateHolder{

    /**
     * Re-parses the encoded bytes, so the new holder describes the same certificate.
     */
    public NoExpirationX509CertificateHolder(X509CertificateHolder certHolder) throws IOException {
        super(certHolder.getEncoded());
    }
    
    /**
     * Reports valid for any date, including null.
     */
    @Override
    public boolean isValidOn(Date date) {
        return true;
    }
}
