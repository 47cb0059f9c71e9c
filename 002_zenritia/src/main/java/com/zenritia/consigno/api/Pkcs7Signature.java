/*
 * Provides PKCS#7 signing and validation; subclasses only supply getSignedData, which parses the
 * inputs for validation. Signing builds the signed data with the IAIK library from the digital
 * identity of the context certificate. Validation hands a Bouncy Castle CMSSignedData to
 * SignatureResultBuilder together with the context's trust anchors. Both methods throw
 * ApiException when the license feature is missing, and store later failures inside the try on the
 * returned result. After a successful operation, each signer's name is sent to the usage data
 * service, and a failure there is only logged.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.acl.Feature;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.api.signature.SignatureResultBuilder;
import com.zenritia.consigno.api.signature.X509CertificateHolder;
import com.zenritia.consigno.api.udc.SignatureDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.api.udc.ValidationDataEvent;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;

import java.io.InputStream;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cms.CMSSignedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represent the API of a PKCS7 Signature operation.
 */
abstract class Pkcs7Signature extends Signature {

	/** slf4j Logger reference */
	private final static Logger logger = LoggerFactory.getLogger(Pkcs7Signature.class);

	/**
	 * Constructs a new Pkcs7Signature with a given SignatureContext.
	 *
	 * @param aSignatureContext a given SignatureContext.
	 * @throws APIInitializationException if there is some problem with the initialization of API.
	 */
	Pkcs7Signature(SignatureContext aSignatureContext) throws APIInitializationException {
		super(aSignatureContext);
	}

	/**
	 * Constructs a new Pkcs7Signature with a given ValidationContext.
	 *
	 * @param aValidationContext a given ValidationContext.
	 * @throws APIInitializationException if there is some problem with the initialization of API.
	 */
	Pkcs7Signature(ValidationContext aValidationContext) throws APIInitializationException {
		super(aValidationContext);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenritia.consigno.api.Signature#sign()
	 */
	@Override
	public SignatureResult sign() throws ApiException, APIInitializationException {

		if (!LicenseManager.INSTANCE.isAllowedFeature(Feature.SIGNATURE)) {
			throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.SIGNATURE.toString());
		}

		final SignatureContext ctx = getSignatureContext();

		// signature type: 2 for detached content, 1 for content included in the signature
		final int signatureType;
		// Only DETACHED and ENVELOPED are accepted; any other type, PDF included, throws
		// IllegalArgumentException before the try, so it reaches the caller instead of the result.
		if (ctx.getSignatureType() == SignatureType.DETACHED) {
			signatureType = 2;
		} else if (ctx.getSignatureType() == SignatureType.ENVELOPED) {
			signatureType = 1;
		} else {
			throw new IllegalArgumentException("Wrong signature type: " + ctx.getSignatureType());
		}

		final SignatureResult result = new SignatureResult();
		
		try {
			
			final IDigitalIdentity digitalIdentity  = ctx.getCertificate().getDigitalIdentity();
			final SignedDataStream signedDataStream = new SignedDataStream(ctx.getInput(), signatureType);
			
			final X509Certificate[] digitalIdentityCertificates = digitalIdentity.getCertificates();
			final iaik.x509.X509Certificate[] certificates = new iaik.x509.X509Certificate[digitalIdentityCertificates.length];
			// System.arraycopy checks each element's runtime type, so every identity certificate
			// must already be an IAIK certificate, or an ArrayStoreException ends up on the
			// result.
			System.arraycopy(digitalIdentityCertificates, 0, certificates, 0, digitalIdentityCertificates.length);
			signedDataStream.setCertificates(certificates);
			
			final X509CRL[] crls = digitalIdentity.getCRLs();
			// A null or empty CRL array leaves the signed data without CRLs.
			if ((crls != null) && (crls.length > 0)) {

				final iaik.x509.X509CRL[] iaikCrls = new iaik.x509.X509CRL[crls.length];
				for(int i=0; i < crls.length; i++) {

					// Each CRL is re-parsed from its encoded bytes, so a CRL object from any
					// provider can be converted.
					iaikCrls[i] = new iaik.x509.X509CRL(crls[i].getEncoded());
				}
				signedDataStream.setCRLs(iaikCrls);
			}
			 
			// add signer info
			final IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(digitalIdentity.getVerificationCertificate());
			// The signer is identified by the verification certificate's issuer and serial number,
			// and signs with SHA-256 and RSA using the identity's private key.
			final SignerInfo signerInfo                       = new SignerInfo(issuerAndSerialNumber, AlgorithmID.sha256, AlgorithmID.rsaEncryption, digitalIdentity.getPrivateKey());
			
			// With authenticated attributes present, PKCS#7 signs these attributes. They declare
			// the content type as data and carry a signing time.
			Attribute[] attributes = new Attribute[2];
			attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data });
			attributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] { new ChoiceOfTime().toASN1Object() });
			signerInfo.setAuthenticatedAttributes(attributes);
			
			signedDataStream.addSignerInfo(signerInfo);
			
			final ContentInfoStream contentInfoStream = new ContentInfoStream(signedDataStream);
			// Neither the input nor the output stream is closed here; the caller keeps ownership
			// of both.
			contentInfoStream.writeTo(ctx.getOutput());
			
			
			// Runs only after the output was written, and its own catch keeps a usage-service
			// failure from turning a written signature into a failed result.
			try { // Best effort to Record Usage Data
				
				final SignatureDataEvent event = new SignatureDataEvent(UsageDataEventType.SIGNATURE_CMS);
				event.addSignerInfo(new X509CertificateHolder(digitalIdentity.getVerificationCertificate()).getName(), null);
				ApiObjects.INSTANCE.getUsageDataService().recordEvent(event);

			} catch(Exception e) {
				logger.warn("Usage data service failure.", e);
			}

		} catch(Exception e) {
			result.setException(e);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenritia.consigno.api.Signature#validate()
	 */
	@Override
	public SignatureResult validate() throws ApiException, APIInitializationException {
		if (!LicenseManager.INSTANCE.isAllowedFeature(Feature.SIGNATURE_VALIDATION)) {
			throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.SIGNATURE_VALIDATION.toString());
		}
		// Returned with the exception set if anything fails before the builder produces its own
		// result, including a missing validation context.
		SignatureResult globalResult = new SignatureResult();

		try {

			final SignatureResultBuilder resultBuilder = new SignatureResultBuilder();

			final ValidationContext ctx            = getValidationContext();
			final Set<TrustAnchor> trustAnchors    = ctx.getTrustAnchors();
			// The trust anchors are registered before build is called, so they are in place when
			// the signed data is evaluated.
			resultBuilder.addAll(trustAnchors);
			
			CMSSignedData signedData = getSignedData(ctx.getInput(), ctx.getSignatureInput());
			globalResult             = resultBuilder.build(signedData);

			try { // Best effort to Record Usage Data

				final ValidationDataEvent event = new ValidationDataEvent(UsageDataEventType.VALIDATION_SIGNATURE_CMS);

				final List<SingleSignatureResult> ssrs = globalResult.getResults();
				// An empty result list still records an event, just with no signer names.
				for (final SingleSignatureResult ssr : ssrs) {
					event.addSignerInfo(new X509CertificateHolder(ssr.getSignerStatus().getCertificate()).getName(), null);
				}

				ApiObjects.INSTANCE.getUsageDataService().recordEvent(event);

			} catch(Exception e) {
				logger.warn("Usage data service failure.", e);
			}
			
		} catch(Exception e) {
			globalResult.setException(e);
		}

		return globalResult;
	}

	/**
	 * Subclasses turn the content stream and the separate signature stream into CMSSignedData; any
	 * exception they throw is stored on the validation result.
	 */
	protected abstract CMSSignedData getSignedData(InputStream in, InputStream sigIn) throws Exception;

}
