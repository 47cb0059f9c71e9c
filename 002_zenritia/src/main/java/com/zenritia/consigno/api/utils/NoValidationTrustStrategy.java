/*
 * Plugs into Apache HttpClient's SSL setup. Returning false passes each server chain on to the
 * default trust manager instead of accepting it outright.
 */
package com.zenritia.consigno.api.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

public class NoValidationTrustStrategy implements TrustStrategy{

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        return false;
    }
}
