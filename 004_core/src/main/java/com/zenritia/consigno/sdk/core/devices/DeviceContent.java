/*
 * Snapshot of a device's contents: a device label plus a list of certificate summaries, each
 * extracted from an X509Certificate as it is added.
 */
package com.zenritia.consigno.sdk.core.devices;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class DeviceContent {

    private final String device;

    private final List<CertInfo> certs = new ArrayList<CertInfo>();

    /**
     * Non-static inner class, so each instance is tied to an enclosing DeviceContent; all values
     * are captured once in the constructor.
     */
    public class CertInfo {

        private final byte[] encodedCert;
        private final String serial;
        private final String subjectDn;
        private final String issuerDn;
        private final String publicKey;
        private final Date notBefore;
        private final Date notAfter;

        public CertInfo(X509Certificate aCertificate) throws CertificateEncodingException {
            // DER encoding of the whole certificate; getEncodedCert returns this same array.
            encodedCert = aCertificate.getEncoded();
            // Serial number written in decimal, as BigInteger.toString gives it.
            serial = aCertificate.getSerialNumber().toString();
            subjectDn = aCertificate.getSubjectDN().getName();
            issuerDn = aCertificate.getIssuerDN().getName();
            // Encoded public key bytes as lowercase hex, two characters per byte, e.g. bytes 0x0A
            // 0xFF become "0aff".
            publicKey = Hex.encodeHexString(aCertificate.getPublicKey().getEncoded());
            notBefore = aCertificate.getNotBefore();
            notAfter = aCertificate.getNotAfter();
        }

        public byte[] getEncodedCert() {
            return encodedCert;
        }

        public String getSerial() {
            return serial;
        }

        public String getSubjectDn() {
            return subjectDn;
        }

        public String getIssuerDn() {
            return issuerDn;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public Date getNotBefore() {
            return notBefore;
        }

        public Date getNotAfter() {
            return notAfter;
        }
    }

    public DeviceContent(String aDevice) {
        device = aDevice;
    }

    /**
     * Throws CertificateEncodingException if the certificate cannot be encoded; the list keeps
     * insertion order and accepts duplicates.
     */
    public void addCertificate(X509Certificate aCert) throws CertificateEncodingException {
        certs.add(new CertInfo(aCert));
    }

    public String getDevice() {
        return device;
    }

    /**
     * Returns the live list, so changes made through it alter this object.
     */
    public List<CertInfo> getCerts() {
        return certs;
    }
}
