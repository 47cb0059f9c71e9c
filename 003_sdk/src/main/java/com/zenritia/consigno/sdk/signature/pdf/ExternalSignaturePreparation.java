package com.zenritia.consigno.sdk.signature.pdf;

import com.zenritia.consigno.sdk.core.process.IProcessInfo;
import com.zenritia.consigno.sdk.signature.DigestInfo;

/**
 * Container for information returned by
 * {@link ISignatureRoom#startProcess(java.io.InputStream, java.security.cert.X509Certificate)}
 * 
 */
public class ExternalSignaturePreparation implements IProcessInfo
{

    /**
     * The encoded digest the external device must sign, which is not a raw hash.
     */
    private final DigestInfo digestInfo;

    /**
     * Key that endProcess uses to restore the stored state, so it must be passed back unchanged.
     */
    private final String processId;

    /**
     * @param aProcessId
     *            ID of the process that led to this preparation object. After the external signature is generated, its
     *            value will be required in the following signature call.
     * @param aDigestInfo
     *            Digest object that must be signed by the external signature device.
     */
    public ExternalSignaturePreparation(final String aProcessId, final DigestInfo aDigestInfo)
    {
        // Both values are stored as given, with no null check, so a null ID only fails later in
        // endProcess.
        this.processId = aProcessId;
        this.digestInfo = aDigestInfo;
    }

    public String toString()
    {
        return "ExternalSignaturePreparation [processId=" + processId + ", digestInfo=" + digestInfo + "]";
    }

    /**
     * Return the {@link DigestInfo} object that must be signed using an external signature device prior to proceeding
     * to the {@link ISignatureRoom#endProcess(String, byte[], java.io.OutputStream)} method call.
     * 
     * @return The Digest Info object.
     */
    public DigestInfo getDigestInfo()
    {
        return digestInfo;
    }

    /**
     * Return the ID of the process that led to this preparation object. Later, this ID will be used as input of the
     * {@link ISignatureRoom#endProcess(String, byte[], java.io.OutputStream)} method to restore the process state
     * required for the external signature finalization.
     * 
     * @return The Process ID
     */

    public String getProcessId()
    {
        return this.processId;
    }
}
