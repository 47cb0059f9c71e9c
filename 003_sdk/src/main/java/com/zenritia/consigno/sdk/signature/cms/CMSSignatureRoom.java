/*
 * Drives a two-step external CMS signature. startProcess builds the CMS generators, digests the
 * bytes to be signed and returns a Base64 DigestInfo for an external RSA key to sign. endProcess
 * takes the raw signature back and writes the encoded CMS signed data. Between the two calls the
 * state lives in a CMSExternalSignatureProcess held in the default process store under a random
 * UUID, so endProcess needs the id that startProcess returned. Certificates and CRLs are collected
 * once, at start time.
 */
package com.zenritia.consigno.sdk.signature.cms;

import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.process.IProcessStore;
import com.zenritia.consigno.sdk.core.process.ProcessStoreFactory;
import com.zenritia.consigno.sdk.exceptions.SdkSignatureError;
import com.zenritia.consigno.sdk.signature.DigestInfo;
import com.zenritia.consigno.sdk.signature.pdf.ExternalSignaturePreparation;
import com.zenritia.consigno.sdk.signature.pdf.ISignatureRoom;
import com.zenritia.consigno.sdk.signature.utils.CertificateUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CMSSignatureRoom implements ISignatureRoom {

    private static final Logger logger =
            LoggerFactory.getLogger(CMSSignatureRoom.class);

    /**
     * This is the digest name used by the two-argument startProcess, SHA-256 when the property is
     * unset. It goes both to the Bouncy Castle algorithm finder and to MessageDigest, so both must
     * accept it.
     */
    @Value("${external.signature.default.algorithm:SHA-256}")
    String defaultSignatureAlgorithm;

    IProcessStore processStore;

    @Autowired
    public CMSSignatureRoom(ProcessStoreFactory processStoreFactory) {
        this.processStore = processStoreFactory.getDefaultProcessStore();
    }

    @Override
    public ExternalSignaturePreparation startProcess(
            InputStream aContentToSign,
            X509Certificate aCertificate
    ) throws SdkException {
        return startProcess(aContentToSign, aCertificate, defaultSignatureAlgorithm);
    }

    /**
     * Any failure while building or digesting is rethrown as an INTERNAL_ERROR SdkException,
     * including the INVALID_ARGUMENTS raised for a missing chain. Nothing is stored unless every
     * step succeeds.
     */
    public ExternalSignaturePreparation startProcess(
            InputStream aContentToSign,
            X509Certificate aCertificate,
            String anAlgorithm
            ) throws SdkException {
        String processId = UUID.randomUUID().toString();

        // Create a CMS Signed Data Generator
        ExternalSignatureCMSSignedDataGenerator signedDataGen;
        try {
            signedDataGen = buildSignedDataGenerator(aCertificate);
        } catch (Exception e) {
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        }

        // Creates the signer info generator.
        ExternalSignatureSignerInfoGenerator signerGen;
        byte [] contentByteArray;
        DigestInfo internalDi;
        try {
            DefaultDigestAlgorithmIdentifierFinder algoFinder =
                    new DefaultDigestAlgorithmIdentifierFinder();
            // Maps the name to its digest OID, for example SHA-256 to 2.16.840.1.101.3.4.2.1. That
            // OID is both the signer's digest algorithm and the label inside the DigestInfo.
            AlgorithmIdentifier algo = algoFinder.find(anAlgorithm);

            // The signature algorithm is fixed to RSA; DigestInfo is the structure an RSA PKCS#1
            // v1.5 signature wraps.
            signerGen = new ExternalSignatureSignerInfoGenerator(
                    algo.getAlgorithm().getId(),
                    CMSSignedGenerator.ENCRYPTION_RSA
            );
            signerGen.setCertificate(aCertificate);

            // Getting the bytes to digest and sign
            contentByteArray = IOUtils.toByteArray(aContentToSign);
            // These are the bytes the signer generator reports as to be signed for this content
            // under the data content type. They are what gets hashed below, not the raw content.
            byte[] bytesToSign = signerGen.getBytesToSign(
                    PKCSObjectIdentifiers.data,
                    new CMSProcessableByteArray(contentByteArray),
                    "BC"
            );

            // Digesting the bytes
            MessageDigest md = MessageDigest.getInstance(anAlgorithm, "BC");
            md.update(bytesToSign);
            bytesToSign = md.digest();


            // Encapsulating the digest in a DigestInfo structure
            org.bouncycastle.asn1.x509.DigestInfo di =
                    new org.bouncycastle.asn1.x509.DigestInfo(algo, bytesToSign);

            // Creating the internal version of the DigestInfo structure
            // and return it to the client to sign the digested content
            internalDi = new DigestInfo(Base64.encodeBase64String(di.getEncoded()));
        } catch (Exception e) {
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        }

        // Store the data to be signed for later completion
        CMSExternalSignatureProcess process = new CMSExternalSignatureProcess();
        process.setSignedDataGen(signedDataGen);
        process.setSignerGen(signerGen);
        process.setOriginalData(contentByteArray);
        // The stored process is the only link between startProcess and endProcess.
        processStore.store(processId, process);

        // Return digestInfo to the client
        ExternalSignaturePreparation prep = new ExternalSignaturePreparation(
                processId,
                internalDi
        );
        return prep;
    }


    @Override
    public void endProcess(
            String aProcessId,
            byte[] aRawSignature,
            OutputStream anOutputStream) throws SdkException {
        endProcess(aProcessId, aRawSignature, anOutputStream, true);
    }

    /**
     * isEncapsulated selects whether the original content is embedded in the CMS. It is true
     * through the three-argument overload and false for a detached signature.
     */
    public void endProcess(
            String aProcessId,
            byte[] aRawSignature,
            OutputStream anOutputStream,
            boolean isEncapsulated
            ) throws SdkException {
        // The object stored under this id must be a CMSExternalSignatureProcess for the cast to
        // succeed.
        CMSExternalSignatureProcess process = (CMSExternalSignatureProcess)processStore.getProcess(aProcessId);
        if (process == null) {
            logger.error("Process not found: " + aProcessId);
            throw new SdkException(SdkSignatureError.SIGNATURE_PROCESS_NOT_FOUND_EXCEPTION);
        }
        if (anOutputStream == null) {
            logger.error("Required arguments are not provided");
            throw new SdkException(SdkError.INVALID_ARGUMENTS);
        }
        // A non-null signature replaces any earlier signed bytes. A null signature is accepted
        // only if signed bytes were already set on the stored signer generator; otherwise the
        // process is reported incomplete.
        if (aRawSignature != null) {
            process.getSignerGen().setSignedBytes(aRawSignature);
        } else if (    process.getSignerGen().getSignedBytes() == null
                    || process.getSignerGen().getSignedBytes().length == 0) {
            throw new SdkException(SdkSignatureError.SIGNATURE_PROCESS_INCOMPLETE_EXCEPTION);
        }

        process.getSignedDataGen().addSignerInf(process.getSignerGen());
        try {
            CMSSignedData signature =
                    process.getSignedDataGen().generate(new CMSProcessableByteArray(process.getOriginalData()),
                                                        isEncapsulated);
            IOUtils.write(signature.getEncoded(), anOutputStream);
            // The caller's stream is closed only when encoding and writing succeed. If an
            // exception occurs it stays open.
            anOutputStream.close();
        } catch (Exception e){
            throw new SdkException(SdkError.INTERNAL_ERROR, e);
        }
    }




    /**
     * Collects what the CMS embeds: the signer certificate, its chain from CertificateUtils and
     * the CRLs CertificateUtils returns for the current date. A null or empty chain stops the
     * build.
     */
    private ExternalSignatureCMSSignedDataGenerator buildSignedDataGenerator(X509Certificate aCertificate)
        throws Exception
    {
        ExternalSignatureCMSSignedDataGenerator signedDataGen
            = new ExternalSignatureCMSSignedDataGenerator();

        JcaCertStoreBuilder certStoreBuilder = new JcaCertStoreBuilder();

        List<X509Certificate> certChain =
            CertificateUtils.getCertificateChain(aCertificate);

        if ( (certChain == null) || (certChain.isEmpty()) ) {
            throw new SdkException(SdkError.INVALID_ARGUMENTS, "Certificate Chain not available. Certificate not trusted?");
        }
        X509Certificate [] certificateChain =
                certChain.toArray(new X509Certificate[certChain.size()]);

        X509CRL [] crls = CertificateUtils.getCRLs(aCertificate, certificateChain, new Date());

        // Each certificate and CRL is re-parsed from its encoded form into a Bouncy Castle holder
        // for the store builder.
        certStoreBuilder.addCertificate(new X509CertificateHolder(aCertificate.getEncoded()));
        for (X509Certificate cert: certChain) {
            certStoreBuilder.addCertificate(new X509CertificateHolder(cert.getEncoded()));
        }
        for (X509CRL crl: crls) {
            certStoreBuilder.addCRL(new X509CRLHolder(crl.getEncoded()));
        }

        signedDataGen.addCertificatesAndCRLs(certStoreBuilder.build());
        return signedDataGen;

    }

}
