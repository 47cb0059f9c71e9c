/*
 * Holds the state of one external CMS signature between its two steps: the signer-info generator,
 * the signed-data generator and the original content bytes. A caller fills these through the
 * setters and later reads them back to finish the signature. serialize produces a byte form of the
 * whole object.
 */
package com.zenritia.consigno.sdk.signature.cms;

import com.zenritia.consigno.sdk.core.process.IProcess;
import com.zenritia.consigno.sdk.signature.utils.ASN1Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CMSExternalSignatureProcess implements Serializable, IProcess {


    private static final long serialVersionUID = 1L;


    private ExternalSignatureSignerInfoGenerator signerGen;
    private ExternalSignatureCMSSignedDataGenerator signedDataGen;
    /**
     * These are the raw content bytes, not a digest. The same bytes are handed to the signed-data
     * generator when the signature is completed.
     */
    private byte [] originalData;
    public ExternalSignatureSignerInfoGenerator getSignerGen() {
        return signerGen;
    }
    public void setSignerGen(ExternalSignatureSignerInfoGenerator signerGen) {
        this.signerGen = signerGen;
    }
    public ExternalSignatureCMSSignedDataGenerator getSignedDataGen() {
        return signedDataGen;
    }
    public void setSignedDataGen(ExternalSignatureCMSSignedDataGenerator signedDataGen) {
        this.signedDataGen = signedDataGen;
    }

    public byte[] getOriginalData() {
        return originalData;
    }
    public void setOriginalData(byte[] originalData) {
        this.originalData = originalData;
    }


    @Override
    public byte[] serialize() throws IOException {
        byte [] result;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ASN1Serializer is used as an ObjectOutputStream, so writeObject(this) serializes this
        // process together with its non-transient fields.
        ObjectOutputStream oos = new ASN1Serializer(baos);
        try{
            oos.writeObject(this);
        } finally{
            oos.close();
            baos.close();
        }
        result = baos.toByteArray();
        return result;
    }


}
