package com.zenritia.consigno.api.acl;

import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.SignatureContext;
import com.zenritia.consigno.api.SignatureResult;
import com.zenritia.consigno.api.SignatureType;
import com.zenritia.consigno.api.ValidationContext;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.api.signature.SignatureResultBuilder;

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
import java.util.Set;

import org.bouncycastle.cms.CMSSignedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs and validates PKCS#7 data for the ACL. Each instance is built with either a signature
 * context or a validation context, so only the matching method can be used.
 */
public class ACLEnvelopedSignature {

	private static final Logger logger = LoggerFactory.getLogger(ACLEnvelopedSignature.class);

	private SignatureContext signatureContext;
	private ValidationContext validationContext;

	/**
	 * Initializes a new instance of the {@link ACLEnvelopedSignature} class
	 * without any context. The API initialization is verified.
	 * 
	 * @throws APIInitializationException
	 */
	protected ACLEnvelopedSignature() throws APIInitializationException {
		ApiInitializer.INSTANCE.verify();
	}

	/**
	 * Initializes a new instance of the {@link ACLEnvelopedSignature} class
	 * with a {@link SignatureContext}.
	 * 
	 * @param aSignatureContext
	 *            A {@link SignatureContext}
	 * @throws APIInitializationException
	 */
	protected ACLEnvelopedSignature(SignatureContext aSignatureContext) throws APIInitializationException {
		this();
		signatureContext = aSignatureContext;
	}

	/**
	 * Initializes a new instance of the {@link ACLEnvelopedSignature} class
	 * with a {@link ValidationContext}.
	 * 
	 * @param aValidationContext
	 *            A {@link ValidationContext}
	 * @throws APIInitializationException
	 */
	protected ACLEnvelopedSignature(ValidationContext aValidationContext) throws APIInitializationException {
		this();
		validationContext = aValidationContext;
	}

	/**
	 * Sign the input of the {@link SignatureContext}.
	 * 
	 * @return A {@link SignatureResult} with the result of the signature
	 *         process
	 * @throws ApiException
	 * @throws APIInitializationException
	 */
	protected SignatureResult sign() throws ApiException, APIInitializationException {

		SignatureContext ctx = getSignatureContext();

		// SignedDataStream mode: 2 for detached, 1 for enveloped
		int signatureType;
		// Any type other than DETACHED or ENVELOPED is rejected before the result is created, so
		// this throws instead of being recorded in the result.
		if (ctx.getSignatureType() == SignatureType.DETACHED) {
			signatureType = 2;
		} else if (ctx.getSignatureType() == SignatureType.ENVELOPED) {
			signatureType = 1;
		} else {
			throw new IllegalArgumentException("Wrong signature type: " + ctx.getSignatureType());
		}

		SignatureResult result = new SignatureResult();

		// Every failure from here on is stored in the result rather than thrown, so callers must
		// check the result's exception.
		try {

			// Obtain the digital identity of the signing certificate
			IDigitalIdentity digitalIdentity = ctx.getCertificate().getDigitalIdentity();

			// Create the SignedDataStream
			SignedDataStream signedDataStream = new SignedDataStream(ctx.getInput(), signatureType);

			X509Certificate[] digitalIdentityCertificates = digitalIdentity.getCertificates();
			iaik.x509.X509Certificate[] certificates = new iaik.x509.X509Certificate[digitalIdentityCertificates.length];
			// System.arraycopy checks element types at run time, so each identity certificate must
			// already be an IAIK certificate; otherwise an ArrayStoreException is recorded.
			System.arraycopy(digitalIdentityCertificates, 0, certificates, 0, digitalIdentityCertificates.length);
			signedDataStream.setCertificates(certificates);

			// Set the certificate revocation lists
			X509CRL[] crls = digitalIdentity.getCRLs();
			// The CRL set is added only when present and non-empty. Each CRL is re-parsed from its
			// encoding into the IAIK type.
			if (crls != null && crls.length > 0) {
				iaik.x509.X509CRL iaikCrls[] = new iaik.x509.X509CRL[crls.length];
				for (int i = 0; i < crls.length; i++) {
					iaik.x509.X509CRL iaikCrl = new iaik.x509.X509CRL(crls[i].getEncoded());
					iaikCrls[i] = iaikCrl;
				}
				signedDataStream.setCRLs(iaikCrls);
			}

			// We create the SignerInfo object, with SHA-256 as digest algorithm
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
					digitalIdentity.getVerificationCertificate());
			SignerInfo signerInfo = new SignerInfo(issuerAndSerialNumber,
					AlgorithmID.sha256, AlgorithmID.rsaEncryption, digitalIdentity.getPrivateKey());

			// With a PKCS#9-standard set of authenticated
			// attributes
			Attribute[] attributes = new Attribute[2];
			attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data });
			attributes[1] = new Attribute(ObjectID.signingTime,
					new ASN1Object[] { new ChoiceOfTime().toASN1Object() });
			signerInfo.setAuthenticatedAttributes(attributes);

			// Add signer information to the SignedDataStream
			signedDataStream.addSignerInfo(signerInfo);

			// wrap signed data in a ContentInfoStream
			ContentInfoStream contentInfoStream = new ContentInfoStream(signedDataStream);
			contentInfoStream.writeTo(ctx.getOutput());
		} catch (Exception e) {
			result.setException(e);
		}
		return result;
	}

	/**
	 * Validate the signature of the {@link ValidationContext}.
	 * 
	 * @return A {@link SignatureResult} with the result of the validation
	 *         process
	 * @throws APIInitializationException
	 */
	protected SignatureResult validate() throws ApiException, APIInitializationException {
		SignatureResult globalResult = new SignatureResult();
		try {
			SignatureResultBuilder resultBuilder = new SignatureResultBuilder();
			ValidationContext ctx = getValidationContext();

			Set<TrustAnchor> trustAnchors = ctx.getTrustAnchors();
			resultBuilder.addAll(trustAnchors);
			resultBuilder.setCertificateTrustPolicy(ctx.getCertificateTrustPolicy());
			resultBuilder.setCertificateValidityPolicy(ctx.getCertificateValidityPolicy());

			// A separate signature stream is rejected by getSignedData, so only enveloped data can
			// be validated here.
			CMSSignedData signedData = getSignedData(ctx.getInput(), ctx.getSignatureInput());
			globalResult = resultBuilder.build(signedData);
		} catch (Exception e) {
			globalResult.setException(e);
		}

		return globalResult;
	}

	/**
	 * A method that generates a {@link CMSSignedData} from the signed content.
	 * The method is protected to be override if needed.
	 * 
	 * @param aContent
	 *            The signed content
	 * @param aSignatureBlock
	 *            The signature block, must be {@value null}
	 * @return The {@link CMSSignedData} for the current request
	 * @throws Exception
	 */
	protected CMSSignedData getSignedData(InputStream aContent, InputStream aSignatureBlock) throws Exception {
		// Enveloped data carries its signature internally, so a detached block is refused.
		if (aSignatureBlock != null) {
			throw new IllegalArgumentException("aSignatureBlock must be null");
		}
		CMSSignedData signedData = new CMSSignedData(aContent);
		return signedData;
	}

	/**
	 * Obtain the {@link SignatureContext}.
	 * 
	 * @return The instance of {@link SignatureContext}
	 */
	protected final SignatureContext getSignatureContext() {
		return signatureContext;
	}

	/**
	 * Obtain the {@link ValidationContext}.
	 * 
	 * @return The instance of {@link ValidationContext}
	 */
	protected final ValidationContext getValidationContext() {
		return validationContext;
	}
}
