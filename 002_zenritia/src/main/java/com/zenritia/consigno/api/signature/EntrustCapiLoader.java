/*
 * Provides the Entrust toolkit credential reader and writer for certificates kept in the CAPI
 * store, by overriding the two hooks of EntrustCertificateLoader. The reader looks the certificate
 * up in one store object shared by all loaders, duplicates its context and wraps that single
 * context. The writer is built the same way whatever certificate is passed.
 */
package com.zenritia.consigno.api.signature;

import com.entrust.toolkit.capi.CertContext;
import com.entrust.toolkit.credentials.CapiCredentialReader;
import com.entrust.toolkit.credentials.CapiCredentialWriter;
import com.entrust.toolkit.credentials.CredentialReader;
import com.entrust.toolkit.credentials.CredentialWriter;
import com.entrust.toolkit.exceptions.CapiException;
import com.zenritia.consigno.api.CapiIdentityStore;
import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

public class EntrustCapiLoader extends EntrustCertificateLoader {

    private static CapiIdentityStore capiIdentityStore = new CapiIdentityStore();

    @Override
    protected CredentialReader getCredentialReader(Certificate aCertificate)
            throws ApiException {
        // A certificate that the store cannot resolve is reported as CERTIFICATE_EXCEPTION with
        // its location, before any reader is built.
        CertContext certContext = capiIdentityStore.getCertContext(aCertificate);
        if (certContext == null) {
            throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "Could not find certificate " + aCertificate.getLocation() + " in CAPI store.");
        }
        try {
            // The reader gets the context returned by duplicate(), not the one the store handed
            // back; a CapiException here is rewrapped with its cause.
            certContext = certContext.duplicate();
        } catch (CapiException e) {
            throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, e, "Error in CAPI Certificate Context.");
        }
        return new CapiCredentialReader(new CertContext[]{certContext});
    }

    @Override
    protected CredentialWriter getCredentialWriter(Certificate aCertificate) throws ApiException {
        try {
            return new CapiCredentialWriter(true);
        } catch (Exception e) {
            // Any exception from the writer constructor becomes CERTIFICATE_EXCEPTION with this
            // fixed message, and the original exception is not attached.
            throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "File store not found or not provided.");
        }
    }

}
