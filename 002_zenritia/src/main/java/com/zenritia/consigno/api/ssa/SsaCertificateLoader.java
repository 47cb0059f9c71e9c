/*
 * Turns an SsaCertificate into a DigitalIdentity using only the certificate holders already stored
 * on it, without opening any file store. The first holder becomes the signer certificate, and the
 * whole list, signer included, becomes the chain. Both arrays are empty when the list is empty.
 * Failures while reading holders are wrapped in ApiException with CERTIFICATE_EXCEPTION, and other
 * Certificate types are rejected with IllegalArgumentException.
 */
package com.zenritia.consigno.api.ssa;

import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.CertificateLoader;
import com.zenritia.consigno.api.signature.DigitalIdentity;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.api.signature.X509CertificateHolder;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SsaCertificateLoader extends CertificateLoader {

    @Override
    public IDigitalIdentity getDigitalIdentity(Certificate certificate) throws ApiException {
        // This check must come before the cast on the next line. Without it, a foreign Certificate
        // subtype would fail with ClassCastException instead of a descriptive
        // IllegalArgumentException.
        if (!(certificate instanceof SsaCertificate)) {
            throw new IllegalArgumentException("Unsupported certificate class " + certificate.getClass().getSimpleName());
        }

        final SsaCertificate ssaCert = (SsaCertificate) certificate;

        X509Certificate[] certificates = getX509Certificates(ssaCert);
        X509Certificate[] chainCertificates = getX509CertificateChain(ssaCert);

        return new DigitalIdentity(certificates, chainCertificates, "CertifiO");
    }

    protected X509Certificate[] getX509Certificates(SsaCertificate certificate) throws ApiException {
        // Sized for one element because at most the first holder is added.
        List<X509Certificate> x509Certificates = new ArrayList<>(1);

        try {
            List<X509CertificateHolder> chainX509CertificateHolders = certificate.getChainX509CertificateHolders();
            // An empty chain yields an empty array rather than an exception.
            if (chainX509CertificateHolders.size() > 0) {
                // First element is taken as the signer's certificate
                X509CertificateHolder userCertificateHolder = chainX509CertificateHolders.get(0);
                x509Certificates.add(userCertificateHolder.getCertificate());
            }
        } catch (Exception e) {
            throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
        }

        return x509Certificates.toArray(new X509Certificate[0]);
    }

    protected X509Certificate[] getX509CertificateChain(SsaCertificate certificate) throws ApiException {
        List<X509Certificate> x509ChainCertificates = new ArrayList<>();
        List<X509CertificateHolder> chainX509CertificateHolders = certificate.getChainX509CertificateHolders();
        try {
            if (chainX509CertificateHolders.size() > 0) {
                // Order is preserved, so element 0 of the chain is the same certificate that
                // getX509Certificates returns as the signer.
                for (X509CertificateHolder x509CertificateHolder : chainX509CertificateHolders) {
                    x509ChainCertificates.add(x509CertificateHolder.getCertificate());
                }
            }
        } catch (Exception e) {
            throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e);
        }

        return x509ChainCertificates.toArray(new X509Certificate[0]);
    }

    @Override
    public void releaseDigitalIdentity() {
        // Nothing to release
    }

    @Override
    protected File getFileStore(Certificate aCertificate) throws ApiException {
        // No file store applies to this certificate type, so CertificateLoader code that reaches
        // this method gets UnsupportedOperationException.
        throw new UnsupportedOperationException("Cannot get a File Store for a SSA Certificate.");
    }
}
