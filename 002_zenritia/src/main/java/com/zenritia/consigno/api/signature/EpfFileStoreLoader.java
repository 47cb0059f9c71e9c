/*
 * Entrust loader whose credentials live in a profile file found through getFileStore; the reader
 * serves login and the writer serves key management. Both methods turn any failure into
 * CERTIFICATE_EXCEPTION with the same message, without attaching the original exception.
 */
package com.zenritia.consigno.api.signature;

import com.entrust.toolkit.credentials.CredentialReader;
import com.entrust.toolkit.credentials.CredentialWriter;
import com.entrust.toolkit.credentials.FilenameProfileReader;
import com.entrust.toolkit.credentials.FilenameProfileWriter;
import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;

/**
 * Returns a signing certificate stored in an Entrust client profile (EPF)
 *
 */
public class EpfFileStoreLoader extends EntrustCertificateLoader
{
	@Override
	protected CredentialReader getCredentialReader(Certificate aCertificate) throws ApiException
	{
		try
		{
			// A missing file store makes getAbsolutePath fail, which lands in the catch below;
			// this is why the message covers both a missing and an unprovided store.
			return new FilenameProfileReader(getFileStore(aCertificate).getAbsolutePath());
		}
		catch (Exception e)
		{
			throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "File store not found or not provided.");
		}
	}

	@Override
	protected CredentialWriter getCredentialWriter(Certificate aCertificate) throws ApiException
	{
		try
		{
			// Same path as the reader, so key management writes updates back to the profile that
			// was read.
			return new FilenameProfileWriter(getFileStore(aCertificate).getAbsolutePath());
		}
		catch (Exception e)
		{
			throw new ApiException(ApiError.CERTIFICATE_EXCEPTION, "File store not found or not provided.");
		}
	}
}
