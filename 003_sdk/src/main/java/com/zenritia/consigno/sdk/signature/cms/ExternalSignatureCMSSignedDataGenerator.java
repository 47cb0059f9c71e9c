package com.zenritia.consigno.sdk.signature.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Builds CMS signed data from signers whose signature values were computed outside, keeping the
 * certificates and CRLs to embed. Serializable (through ASN1Serializer) so that a signature can
 * be prepared in one run and completed in another.
 */
public class ExternalSignatureCMSSignedDataGenerator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ASN1Encodable> certificates = new ArrayList<ASN1Encodable>();

    private final List<ASN1Encodable> crls = new ArrayList<ASN1Encodable>();

    private final List<ExternalSignatureSignerInfoGenerator> signers = new ArrayList<ExternalSignatureSignerInfoGenerator>();

    /**
     * Adds every certificate and CRL of the store.
     */
    public void addCertificatesAndCRLs(CertStore aCertStore) throws CertStoreException, CertificateEncodingException, CRLException {
        // A null selector matches every entry of the store.
        for (java.security.cert.Certificate cert : aCertStore.getCertificates(null)) {
            certificates.add(Certificate.getInstance(cert.getEncoded()));
        }
        for (CRL crl : aCertStore.getCRLs(null)) {
            // Every CRL in the store must be an X509CRL; any other kind fails this cast.
            crls.add(CertificateList.getInstance(((X509CRL) crl).getEncoded()));
        }
    }

    /**
     * Adds a signer whose signed bytes are set.
     */
    public void addSignerInf(ExternalSignatureSignerInfoGenerator aSigner) {
        signers.add(aSigner);
    }

    /**
     * Generates the signed data of the content (type data) with every signer added.
     *
     * @param aContent the signed content
     * @param anEncapsulate true to embed the content, false for a detached signature
     */
    public CMSSignedData generate(CMSProcessable aContent, boolean anEncapsulate) throws CMSException, IOException, CertificateEncodingException {
        // Signers sharing a digest algorithm list it once: two SHA-256 signers give one entry. The
        // first-seen order is kept.
        Set<AlgorithmIdentifier> digestAlgorithms = new LinkedHashSet<AlgorithmIdentifier>();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        for (ExternalSignatureSignerInfoGenerator signer : signers) {
            digestAlgorithms.add(signer.getDigestAlgorithm());
            // Every signer needs its certificate and signed bytes set before this point.
            signerInfos.add(signer.generate());
        }

        // Stays null for a detached signature, which leaves the content out of the structure.
        BEROctetString content = null;
        if (anEncapsulate) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            aContent.write(bytes);
            content = new BEROctetString(bytes.toByteArray());
        }

        SignedData signedData = new SignedData(new DERSet(digestAlgorithms.toArray(new AlgorithmIdentifier[0])),
                new ContentInfo(CMSObjectIdentifiers.data, content), toSet(certificates), toSet(crls), new DERSet(signerInfos));
        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);
        // The detached form is given the content alongside, because the structure no longer holds
        // it.
        return anEncapsulate ? new CMSSignedData(contentInfo) : new CMSSignedData(aContent, contentInfo);
    }

    private static ASN1Set toSet(List<ASN1Encodable> anItems) {
        // An empty list gives null, so SignedData leaves out the optional certificates or CRLs
        // field entirely.
        return anItems.isEmpty() ? null : new DERSet(anItems.toArray(new ASN1Encodable[0]));
    }
}
