/*
 * Builds a CMS signed-data object for signatures that carry their content inside the signature
 * structure, so a single stream holds both.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.io.InputStream;

import org.bouncycastle.cms.CMSSignedData;

class EnvelopedSignature extends Pkcs7Signature
{

    EnvelopedSignature(SignatureContext aSignatureContext) throws APIInitializationException
    {
        super(aSignatureContext);
    }

    EnvelopedSignature(ValidationContext aValidationContext) throws APIInitializationException
    {
        super(aValidationContext);
    }

    @Override
    protected CMSSignedData getSignedData(InputStream aContent, InputStream aSignatureBlock) throws Exception
    {
        // A separate signature block is rejected because the encapsulated content and the
        // signatures both come from aContent alone.
        if (aSignatureBlock != null)
            throw new IllegalArgumentException("aSignatureBlock must be null");
        return new CMSSignedData(aContent);
    }

}
