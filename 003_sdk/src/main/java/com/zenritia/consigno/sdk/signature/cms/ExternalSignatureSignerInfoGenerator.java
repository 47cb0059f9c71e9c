package com.zenritia.consigno.sdk.signature.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;

/**
 * One signer of an external CMS signature. The signed attributes are built first and handed out
 * to be signed elsewhere; the signature value is set afterwards, and the signer info is built from
 * both when the signed data is generated.
 */
public class ExternalSignatureSignerInfoGenerator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String digestOID;

    private final String encryptionOID;

    /**
     * Not final: the signed attributes and the signature value are filled in separate steps,
     * possibly in separate runs.
     */
    private X509Certificate certificate;

    /**
     * Not Serializable itself; it is written through ASN1Serializer.
     */
    private ASN1Set signedAttributes;

    private byte[] signedBytes;

    /**
     * @param aDigestOID the digest algorithm OID, e.g. 2.16.840.1.101.3.4.2.1 for SHA-256
     * @param anEncryptionOID the signature algorithm OID, e.g. CMSSignedGenerator.ENCRYPTION_RSA
     */
    public ExternalSignatureSignerInfoGenerator(String aDigestOID, String anEncryptionOID) {
        digestOID = aDigestOID;
        encryptionOID = anEncryptionOID;
    }

    public void setCertificate(X509Certificate aCertificate) {
        certificate = aCertificate;
    }

    /**
     * Builds the signed attributes (content type, signing time and digest of the content) and
     * returns their DER encoding, which is what the signature covers. Calling it again replaces
     * them, with a new signing time.
     *
     * @param aContentType the type of the content, e.g. PKCSObjectIdentifiers.data
     * @param aContent the content to sign
     * @param aProvider the JCA provider of the digest
     */
    public byte[] getBytesToSign(ASN1ObjectIdentifier aContentType, CMSProcessable aContent, String aProvider)
            throws IOException, GeneralSecurityException, CMSException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        aContent.write(content);
        // The provider must know the digest under its OID. The whole content is buffered in memory
        // first.
        byte[] digest = MessageDigest.getInstance(digestOID, aProvider).digest(content.toByteArray());

        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(aContentType)));
        // The signing time is taken now, so each call yields different bytes to sign, and a
        // signature over an earlier result no longer matches.
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        // This exact set is kept and later embedded by generate, so the embedded attributes encode
        // to the same bytes that were signed.
        signedAttributes = new DERSet(attributes);
        return signedAttributes.getEncoded(ASN1Encoding.DER);
    }

    public byte[] getSignedBytes() {
        return signedBytes;
    }

    /**
     * Sets the signature value computed over the bytes returned by getBytesToSign.
     */
    public void setSignedBytes(byte[] aSignedBytes) {
        signedBytes = aSignedBytes;
    }

    AlgorithmIdentifier getDigestAlgorithm() {
        // Parameters are written as an explicit NULL.
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOID), DERNull.INSTANCE);
    }

    /**
     * The signer info, identifying the signer by the issuer and serial number of its certificate.
     */
    SignerInfo generate() throws CertificateEncodingException {
        // setCertificate must have been called by now; the signer is named by this certificate's
        // issuer and serial number.
        IssuerAndSerialNumber signer = new IssuerAndSerialNumber(Certificate.getInstance(certificate.getEncoded()));
        // No unsigned attributes are added. signedBytes must already hold the value from
        // setSignedBytes.
        return new SignerInfo(new SignerIdentifier(signer), getDigestAlgorithm(), signedAttributes,
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionOID), DERNull.INSTANCE),
                new DEROctetString(signedBytes), null);
    }
}
