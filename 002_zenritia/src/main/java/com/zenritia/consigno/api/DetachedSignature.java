/*
 * Builds a CMS signed-data object for signatures whose content travels apart from the signature
 * block, by spooling that content to a temporary file.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.exceptions.APIInitializationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;

class DetachedSignature extends Pkcs7Signature
{

    DetachedSignature(SignatureContext aSignatureContext) throws APIInitializationException
    {
        super(aSignatureContext);
    }

    DetachedSignature(ValidationContext aValidationContext) throws APIInitializationException
    {
        super(aValidationContext);
    }

    @Override
    protected CMSSignedData getSignedData(InputStream aContent, InputStream aSignatureBlock) throws Exception
    {
        // The detached content is copied to a temporary file that is deleted only when the JVM
        // exits. aContent is read to its end but is not closed here.
        File tmp = File.createTempFile("detached", "validation");
        tmp.deleteOnExit();
        try (FileOutputStream output = new FileOutputStream(tmp))
        {
            IOUtils.copy(aContent, output);
        }
        return new CMSSignedData(new CMSProcessableFile(tmp), aSignatureBlock);
    }

}
