package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.exceptions.SdkSignatureError;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for signing data independently of a signature standard such as
 * PDF or CMS.
 */
public class RawSignature {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(RawSignature.class);

	/**
	 * Input data to sign
	 */
	private byte[] dataToSign;

	/**
	 * Device to use
	 */
	private IDevice device;

	/**
	 * Credentials to use
	 */
	private SecureCredentials credentials;

	/**
	 * Requested signature algorithm
	 */
	private String signatureAlgorithm;

	/**
	 * Configure object for signature application
	 * 
	 * @param aDataToSign
	 *            no nulls
	 * @param aDevice
	 *            no nulls
	 * @param aCredentials
	 *            no nulls
	 * @param aDigestAlgorithm
	 *            no nulls
	 */
	public void configure(byte[] aDataToSign, IDevice aDevice,
			SecureCredentials aCredentials, String aDigestAlgorithm) {
		this.dataToSign = aDataToSign;
		this.device = aDevice;
		this.credentials = aCredentials;
		// Despite the parameter name, this must be a full JCA signature algorithm name such as
		// SHA256withRSA, because it is passed to Signature.getInstance.
		this.signatureAlgorithm = aDigestAlgorithm;
	}

	/**
	 * Sign with preconfigured data
	 * 
	 * @return the signed data
	 * 
	 * @throws SdkException
	 */
	public byte[] sign() throws SdkException {
		// Nulls set through configure cause the INVALID_ARGUMENTS error below.
		return sign(dataToSign, device, credentials, signatureAlgorithm);
	}

	/**
	 * Sign the given data
	 * 
	 * @param aDataToSign
	 * @param aDevice
	 * @param aCredentials
	 * @param aDigestAlgorithm
	 * @return the signed data
	 * 
	 * @throws SdkException
	 */
	public byte[] sign(byte[] aDataToSign, IDevice aDevice,
			SecureCredentials aCredentials, String aDigestAlgorithm)
			throws SdkException {

		if (aDataToSign == null || aDevice == null || aCredentials == null
				|| aDigestAlgorithm == null) {
			throw new SdkException(SdkError.INVALID_ARGUMENTS,
					"input, device, credentials and signatureAlgorithm are required parameters.");
		}

		try {
			IDigitalIdentity digitalIdentity = aDevice
					.getDigitalIdentity(aCredentials);

			// A non-null provider name must be registered, or NoSuchProviderException follows. A
			// null name uses the default provider lookup.
			Signature sig;
			// use the identity's security provider when it names one
			if (digitalIdentity.getSecurityProviderName() != null)
				sig = Signature.getInstance(aDigestAlgorithm,
						digitalIdentity.getSecurityProviderName());
			else
				sig = Signature.getInstance(aDigestAlgorithm);
			sig.initSign(digitalIdentity.getPrivateKey());

			// The full array is signed; an empty array produces a signature over no data.
			sig.update(aDataToSign, 0, aDataToSign.length);

			return sig.sign();
		} catch (InvalidKeyException e) {
			logger.error("InvalidKeyException", e);
			throw new SdkException(SdkSignatureError.SIGNATURE_EXCEPTION, e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("NoSuchAlgorithmException", e);
			throw new SdkException(SdkSignatureError.SIGNATURE_EXCEPTION, e);
		} catch (NoSuchProviderException e) {
			logger.error("NoSuchProviderException", e);
			throw new SdkException(SdkSignatureError.SIGNATURE_EXCEPTION, e);
		} catch (SignatureException e) {
			logger.error("SignatureException", e);
			throw new SdkException(SdkSignatureError.SIGNATURE_EXCEPTION, e);
		}
	}

}
