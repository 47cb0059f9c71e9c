package com.zenritia.certifio.manager.services;

import com.zenritia.certifio.manager.entities.DeviceType;
import com.zenritia.certifio.manager.utils.JniCapiUtils;
import com.zenritia.consigno.sdk.core.SDK;
import com.zenritia.consigno.sdk.core.credentials.NullSecureCredentials;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.credentials.StringSecureCredentials;
import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.devices.IDeviceFactory;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.signature.CMSSignature;
import com.zenritia.consigno.sdk.signature.RawSignature;
import com.zenritia.consigno.sdk.signature.SignatureComponent;
import com.zenritia.consigno.sdk.signature.SignatureResult;
import com.zenritia.consigno.sdk.signature.SignatureType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Wrapper for SDK signature services
 */
@Service
public class SignatureService {

    private static Logger logger = LoggerFactory.getLogger(SignatureService.class);
    private final SDK sdk;

    static {
        // make sure initializeCapi is called
        JniCapiUtils.initializeCapi();
    }

    /**
     * Build the service with it's dependencies
     *
     * @param aSDK the SDK's entry point
     */
    @Autowired
    public SignatureService(final SDK aSDK) {
        sdk = aSDK;
    }

    /**
     * Sign data using the specified certificate present in the Windows MY certificate store with SignatureType.DETACHED
     * signature.
     *
     * @param aCertUrl the url of the certificate to sign with
     * @param aData    the data to be signed
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signDetached(final String aCertUrl, final byte[] aData) throws Exception {
        // CRLs are included by default; use the four-argument overload to leave them out.
        return signDetached(aCertUrl, aData, true);
    }

    /**
     * Sign data using the specified certificate present in the Windows MY certificate store with SignatureType.DETACHED
     * signature.
     *
     * @param aCertUrl the url of the certificate to sign with
     * @param aData    the data to be signed
     * @param doesIncludeCRLs flag indicating if we should include the CRLs in the signed data
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signDetached(final String aCertUrl, final byte[] aData, boolean doesIncludeCRLs) throws Exception {
        // The MSCAPI factory resolves aCertUrl against the Windows certificate store, so no
        // credential is passed here and the empty NullSecureCredentials stands in for one.
        DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
        IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.MSCAPI.getName());
        IDevice device = deviceFactory.createDevice(aCertUrl);
        SecureCredentials creds = new NullSecureCredentials();
        return sign(device, creds, aData, SignatureType.DETACHED, doesIncludeCRLs);
    }

    /**
     * Sign data using the specified EPF file.
     *
     * @param epfFilePath the path to the epf file with the certificate
     * @param password    the epf file password
     * @param aData       the data to be signed
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signDetached(final String epfFilePath, final String password, final byte[] aData) throws Exception {
       return signDetached(epfFilePath, password, aData, true);
    }

    /**
     * Sign data using the specified EPF file.
     *
     * @param epfFilePath the path to the epf file with the certificate
     * @param password    the epf file password
     * @param aData       the data to be signed
     * @param doesIncludeCRLs flag indicating if we should include the CRLs in the signed data
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signDetached(final String epfFilePath, final String password, final byte[] aData, boolean doesIncludeCRLs) throws Exception {
        DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
        IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.EPF.getName());
        IDevice device = deviceFactory.createDevice(epfFilePath);
        // The password is copied into a char array so that wipe() in cleanDeviceAndCreds can clear
        // the copy after signing; a null password throws here, before any device is created.
        SecureCredentials creds = new StringSecureCredentials(password.toCharArray());
        return sign(device, creds, aData, SignatureType.DETACHED, doesIncludeCRLs);
    }

    /**
     * Sign data using the specified certificate present in the Windows MY certificate store with SignatureType.ENVELOPED
     * signature.
     *
     * @param aCertUrl the url of the certificate to sign with
     * @param aData    the data to be signed
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signEnveloped(final String aCertUrl, final byte[] aData) throws Exception {
        return signEnveloped(aCertUrl, aData, true);
    }

    /**
     * Sign data using the specified certificate present in the Windows MY certificate store with SignatureType.ENVELOPED
     * signature.
     *
     * @param aCertUrl the url of the certificate to sign with
     * @param aData    the data to be signed
     * @param doesIncludeCRLs flag indicating if we should include the CRLs in the signed data
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signEnveloped(final String aCertUrl, final byte[] aData, boolean doesIncludeCRLs) throws Exception {
        DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
        IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.MSCAPI.getName());
        IDevice device = deviceFactory.createDevice(aCertUrl);
        SecureCredentials creds = new NullSecureCredentials();
        return sign(device, creds, aData, SignatureType.ENVELOPED, doesIncludeCRLs);
    }

    /**
     * Sign data using the specified EPF file.
     *
     * @param epfFilePath the path to the epf file with the certificate
     * @param password    the epf file password
     * @param aData       the data to be signed
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signEnveloped(final String epfFilePath, final String password, final byte[] aData) throws Exception {
        return signEnveloped(epfFilePath, password, aData, true);
    }

    /**
     * Sign data using the specified EPF file.
     *
     * @param epfFilePath the path to the epf file with the certificate
     * @param password    the epf file password
     * @param aData       the data to be signed
     * @param doesIncludeCRLs flag indicating if we should include the CRLs in the signed data
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    public byte[] signEnveloped(final String epfFilePath, final String password, final byte[] aData, boolean doesIncludeCRLs) throws Exception {
        DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
        IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.EPF.getName());
        IDevice device = deviceFactory.createDevice(epfFilePath);
        SecureCredentials creds = new StringSecureCredentials(password.toCharArray());
        return sign(device, creds, aData, SignatureType.ENVELOPED, doesIncludeCRLs);
    }

    /**
     * Sign the provided digest using the specified certificate present in the Windows MY certificate store.
     *
     * @param aCertUrl the url of the certificate to sign with
     * @param aData    the digest to be signed
     * @param anAlgo   the digest algorithm
     * @return the signed digest
     * @throws Exception if an error occurs while signing
     */
    public byte[] signRaw(final String aCertUrl, final byte[] aData, final String anAlgo) throws Exception {
        DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
        IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.MSCAPI.getName());
        IDevice device = deviceFactory.createDevice(aCertUrl);
        SecureCredentials creds = new NullSecureCredentials();
        return signRaw(device, creds, aData, anAlgo);
    }

    /**
     * Sign the provided digest using the specified EPF file.
     *
     * @param epfFilePath the path to the epf file with the certificate
     * @param password    the epf file password
     * @param aData       the digest to be signed
     * @param anAlgo      the digest algorithm
     * @return the signed digest
     * @throws Exception if an error occurs while signing
     */
    public byte[] signRaw(final String epfFilePath, final String password, final byte[] aData, final String anAlgo)
            throws Exception {
        DeviceFactoryRegistry deviceRegistry = sdk.getBean(DeviceFactoryRegistry.class);
        IDeviceFactory deviceFactory = deviceRegistry.getFactory(DeviceType.EPF.getName());
        IDevice device = deviceFactory.createDevice(epfFilePath);
        SecureCredentials creds = new StringSecureCredentials(password.toCharArray());
        return signRaw(device, creds, aData, anAlgo);
    }

    /**
     * Validates an enveloped signature.
     *
     * @param signedData the enveloped signature
     * @return the validation result
     * @throws Exception if an error occurs while validating
     */
    public SignatureResult validateEnveloped(final byte[] signedData) throws Exception {
        final SignatureComponent comp = sdk.getBean(SignatureComponent.class);
        CMSSignature sig = comp.createCMSSignature();

        // The stream is closed by try-with-resources; the CMS object is created fresh for each
        // call and is not reused between validations.
        try (InputStream in = new ByteArrayInputStream(signedData)) {
            sig.configure(in);
            return sig.validate();
        }
    }

    /**
     * Sign data.
     *
     * @param aDevice     the device to sign with
     * @param aCredential the credentials needed
     * @param aData       the data to be signed
     * @param aSignType   the signature type
     * @param includeCRLs flag indicating if we should include the CRLs in the signed data
     * @return the signature result
     * @throws Exception if an error occurs while signing
     */
    private byte[] sign(final IDevice aDevice, final SecureCredentials aCredential, final byte[] aData,
                        final SignatureType aSignType, final boolean includeCRLs) throws Exception {
        final SignatureComponent comp = sdk.getBean(SignatureComponent.class);
        CMSSignature sig = comp.createCMSSignature();
        // The output stream is read after the try block, so the signature bytes stay available
        // even though close() runs first in finally.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // configure binds the input, output, device and credentials; sign must come after it,
        // because the signature type and the CRL flag are applied only when signing.
        try (InputStream in = new ByteArrayInputStream(aData)) {
            sig.configure(in, out, aDevice, aCredential);
            sig.sign(aSignType, includeCRLs);
        } finally {
            // Every CMS signature releases its device and wipes its credentials here, whether it
            // succeeds or throws, so callers never release them themselves.
            cleanDeviceAndCreds(aDevice, aCredential);
            out.close();
        }
        // This line is reached only when signing did not throw; on failure the exception
        // propagates after the cleanup.
        return out.toByteArray();
    }

    /**
     * Sign a digest
     *
     * @param aDevice     the device to sign with
     * @param aCredential the credentials
     * @param aData       the digest to be signed
     * @param anAlgo      the digest algorithm
     * @return the signed digest
     * @throws SdkException if an error occurs while signing
     */
    private byte[] signRaw(final IDevice aDevice, final SecureCredentials aCredential, final byte[] aData,
                           final String anAlgo) throws SdkException {
        // A new RawSignature is used for each call; configure runs outside the try, so a configure
        // failure skips cleanDeviceAndCreds and leaves the device unreleased.
        RawSignature rawSig = new RawSignature();
        rawSig.configure(aData, aDevice, aCredential, anAlgo);
        byte[] signature;
        try {
            signature = rawSig.sign();
        } finally {
            // The release runs on both success and failure of rawSig.sign().
            cleanDeviceAndCreds(aDevice, aCredential);
        }
        return signature;
    }

    /**
     * Shutdown the credentials and device
     *
     * @param aDevice the device
     * @param aCreds  the credentials
     */
    private void cleanDeviceAndCreds(final IDevice aDevice, final SecureCredentials aCreds) {
        // A failure to release the device is only logged, so the credential wipe below still runs
        // and the signature result or original exception still reaches the caller.
        if (aDevice != null) {
            try {
                aDevice.release();
            } catch (SdkException e) {
                logger.error("Error while releasing device", e);
            }
        }
        // force wipe the credential's pin even if the device is null or releases itself properly
        if (aCreds != null) {
            aCreds.wipe();
        }
    }

}
