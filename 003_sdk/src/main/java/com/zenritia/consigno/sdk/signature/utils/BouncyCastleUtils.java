package com.zenritia.consigno.sdk.signature.utils;

import com.zenritia.consigno.sdk.signature.SignatureTimestamp;

import java.io.InputStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * CMS helpers of the SDK, handing on to the API's BouncyCastle utilities and converting their
 * results to the SDK's model.
 */
public class BouncyCastleUtils {

    private BouncyCastleUtils() {
    }

    /**
     * Reads a detached CMS signature over the given content.
     */
    public static CMSSignedData getSignedData(byte[] aContent, InputStream aDetachedSignature) throws CMSException {
        return new CMSSignedData(new CMSProcessableByteArray(aContent), aDetachedSignature);
    }

    /**
     * True when the signer's signature verifies with its embedded certificate, expiry ignored.
     */
    public static boolean isDigestVerified(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation) throws Exception {
        // Named in full because this class shares its simple name with the API's.
        return com.zenritia.consigno.api.utils.BouncyCastleUtils.isDigestVerified(aCMSSignedData, aSignerInformation);
    }

    /**
     * The signer's time-stamp or signing time in the SDK's model; null when the signature
     * carries no date at all.
     */
    public static SignatureTimestamp getSignatureTimestamp(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation) throws Exception {
        // The API type is named in full because the SDK has its own SignatureTimestamp.
        com.zenritia.consigno.api.SignatureTimestamp timestamp =
                com.zenritia.consigno.api.utils.BouncyCastleUtils.getSignatureTimestamp(aCMSSignedData, aSignerInformation);
        // A result without a date means the signature carries none, and callers receive null
        // instead.
        if (timestamp.getDate() == null) {
            return null;
        }
        return new SignatureTimestamp(timestamp);
    }
}
