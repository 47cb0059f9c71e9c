/*
 * Signs data as CMS/PKCS#7, validates CMS signatures and extracts the content of an enveloped CMS
 * file, all driven by state held in instance fields. Callers first use the configure overloads to
 * set input, output, device, credentials, detached signature streams or trust anchors, then call
 * validate, sign or extractSignedData, each of which checks only the fields it needs. Each
 * configure overload overwrites only the fields it names, so values from earlier calls persist
 * across operations. Signing uses the IAIK PKCS#7 classes, extraction uses Bouncy Castle, and both
 * operations report a usage event whose failure is only logged.
 */
package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.ApiObjects;
import com.zenritia.consigno.api.signature.IDigitalIdentity;
import com.zenritia.consigno.api.signature.X509CertificateHolder;
import com.zenritia.consigno.api.udc.SignatureDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.events.IEventBroker;
import com.zenritia.consigno.sdk.core.events.LegacyAPIEvent;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.exceptions.SdkSignatureError;
import com.zenritia.consigno.sdk.signature.events.ValidationDataEvent;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utility class for signature application and validation
 */
public class CMSSignature {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(CMSSignature.class);

	/**
	 * Filled only when Spring injects this object; an instance built with new leaves it null, and
	 * validate then sends no event.
	 */
	@Autowired
	private IEventBroker eventBroker;

	/**
	 * Input data
	 */
	private InputStream input;
	/**
	 * Signature input data, optional
	 */
	private List<InputStream> sigInput;
	/**
	 * Trust anchors
	 */
	private Set<TrustAnchor> trustAnchors;
	/**
	 * Output data
	 */
	private OutputStream output;
	/**
	 * Device to use
	 */
	private IDevice device;
	/**
	 * Credentials to use
	 */
	private SecureCredentials credentials;

	/**
	 * Configure object for signature application
	 * 
	 * @param anInput
	 *            no nulls
	 * @param anOutput
	 *            no nulls
	 * @param aDevice
	 *            no nulls
	 * @param aCredentials
	 *            no nulls
	 */
	public void configure(InputStream anInput, OutputStream anOutput,
			IDevice aDevice, SecureCredentials aCredentials) {
		// Sets only these four fields; sigInput and trustAnchors from earlier calls remain in
		// effect.
		input = anInput;
		output = anOutput;
		device = aDevice;
		credentials = aCredentials;
	}

	/**
	 * Configure object for validation
	 * 
	 * @param anInput
	 *            no nulls
	 */
	public void configure(InputStream anInput) {
		input = anInput;
	}

	/**
	 * Configure object for validation of detached signature
	 * 
	 * @param anInput
	 *            data to validate
	 * @param aSigInput
	 *            signature data
	 */
	public void configure(InputStream anInput, InputStream aSigInput) {
		input = anInput;
		// A null aSigInput leaves any earlier sigInput list as it was rather than clearing it.
		if (aSigInput != null) {
			// Wraps the single stream in a one-element list so validate passes the same shape as
			// the list overload.
			sigInput = new ArrayList<>();
			sigInput.add(aSigInput);
		}
	}

	/**
	 * Configure object for validation of detached signatures
	 * 
	 * @param anInput
	 *            data to validate
	 * @param aSigInput
	 *            signatures data
	 */
	public void configure(InputStream anInput, List<InputStream> aSigInput) {
		input = anInput;
		// Stores the caller's list reference directly, so later changes the caller makes to that
		// list are seen by validate.
		sigInput = aSigInput;
	}

	/**
	 * @param aTrustAnchorsSet
	 *            trust anchors to use for chain validation independently of
	 *            local certificate store (optional)
	 */
	public void configure(Set<TrustAnchor> aTrustAnchorsSet) {
		// Replaces the whole set, discarding anchors added earlier; later configureTrustAnchor
		// calls then add into this same caller-supplied set.
		trustAnchors = aTrustAnchorsSet;
	}

	/**
	 * Sets only input and output, which is all that extractSignedData checks.
	 */
	public void configure(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
	}

	/**
	 * Add a trust anchor
	 * 
	 * @param anInput
	 *            a stream containing a certificate, in PEM or DER.
	 */
	public void configureTrustAnchor(InputStream anInput) {
		if (anInput != null) {
			// The set is created on the first anchor added, so trustAnchors stays null until an
			// anchor is configured.
			if (trustAnchors == null) {
				trustAnchors = new HashSet<>();
			}
			try {
				// The standard X.509 factory accepts a single certificate in either DER or PEM
				// (Base64 with header lines).
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf
						.generateCertificate(anInput);
				// No name constraints are attached to the anchor.
				trustAnchors.add(new TrustAnchor(cert, null));
			} catch (CertificateException e) {
				logger.error(
						"Error occured while reading trust anchor stream provided",
						e);
			}
		}
	}

	/**
	 * Add a list of trust anchors
	 * 
	 * @param anInput
	 *            list of streams each containing a certificate, in PEM or DER.
	 */
	public void configureTrustAnchors(List<InputStream> anInput) {
		// A null or empty list does nothing.
		if (anInput != null && !anInput.isEmpty()) {
			for (InputStream is : anInput) {
				configureTrustAnchor(is);
			}
		}
	}

	/**
	 * Validate CMS data
	 * 
	 * @return validation result
	 * 
	 * @throws SdkException
	 */
	public SignatureResult validate() throws SdkException {
		// Passes no custom rules and a null validation date through to the result builder.
		return validate(null, null);
	}

	/**
	 * Validate CMS data
	 * 
	 * @param aCustomRulesExpression
	 * @param aValidationDate
	 * @return validation result
	 * 
	 * @throws SdkException
	 */
	public SignatureResult validate(String aCustomRulesExpression,
			Date aValidationDate) throws SdkException {
		logger.debug("Validating signature");

		// Only input is required; sigInput and trustAnchors may be null.
		if (this.input == null) {
			throw new SdkException(SdkError.INVALID_ARGUMENTS,
					"input is a required parameter.");
		}

		try {
			// The MD5 digest is a checksum of the validated input, computed while the builder
			// reads from the wrapped stream.
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream digestStream = new DigestInputStream(input, md);

            SignatureResultBuilder resultBuilder = new SignatureResultBuilder().setCustomRules(aCustomRulesExpression)
                    .setValidationDate(aValidationDate).setTrustAnchors(trustAnchors);
            // The builder must read the data through digestStream and not through input, otherwise
            // the checksum below would not cover those bytes.
            SignatureResult r = resultBuilder.buildCMSSignatureResult(digestStream, sigInput);
                        
			r.setChecksumAlg("md5");
			// md.digest() is called only after the builder has consumed the stream; Hex encodes
			// the 16-byte MD5 value as 32 lowercase characters.
			r.setChecksumValue(Hex.encodeHexString(md.digest()));

			// The event repeats the result's checksum and id so listeners receive them without
			// reading the result.
			ValidationDataEvent event = new ValidationDataEvent(
					UsageDataEventType.VALIDATION_SIGNATURE_CMS, r);
			event.setChecksumAlg(r.getChecksumAlg());
			event.setChecksumValue(r.getChecksumValue());
			event.setId(r.getId());

			if (eventBroker != null) {
				eventBroker.receive(new LegacyAPIEvent(event));
			}

			return r;
		} catch (Exception e) {
			throw new SdkException(SdkSignatureError.VALIDATE_CMS_EXCEPTION, e);
		}
	}

	/**
	 * Sign and output data in the configured output, including CRLs.
	 * 
	 * @param aSignatureType
	 * @throws SdkException
	 */
	public void sign(SignatureType aSignatureType) throws SdkException {
		// Defaults to embedding the identity's CRLs in the signed data.
		this.sign(aSignatureType, true);
	}

	/**
	 * Sign and output data in the configured output.
	 * 
	 * @param aSignatureType
	 * @param includeCRLs
	 * @throws SdkException
	 */
	public void sign(SignatureType aSignatureType, boolean includeCRLs)
			throws SdkException {
		logger.debug("Applying signature, including CRLs: " + includeCRLs);
		int signatureType;

		if (input == null || output == null || device == null
				|| credentials == null || aSignatureType == null) {
			// All five values are checked before the signature type is mapped.
			throw new SdkException(SdkError.INVALID_ARGUMENTS,
					"input, output, device and credentials are required parameters.");
		} else if (aSignatureType == SignatureType.DETACHED) {
			// content not included in the signed data
			signatureType = 2;
		} else if (aSignatureType == SignatureType.ENVELOPED) {
			// content included in the signed data
			signatureType = 1;
		} else {
			// Thrown outside the try, so it reaches the caller unchecked instead of being wrapped
			// as SIGNATURE_EXCEPTION.
			throw new IllegalArgumentException("Wrong signature type: "
					+ aSignatureType);
		}

		try {

			iaik.x509.X509Certificate[] iaikCertificates;
			iaik.x509.X509CRL[] iaikCrls;

			IDigitalIdentity digitalIdentity = device
					.getDigitalIdentity(this.credentials);
			// Mode 2 (detached) or mode 1 (enveloped), as mapped above, decides whether the input
			// content is carried in the output.
			SignedDataStream signedDataStream = new SignedDataStream(
					this.input, signatureType);

			// add certificates
			X509Certificate[] certificateChain = digitalIdentity
					.getCertificateChain();
			X509Certificate[] digitalIdentityCertificates = digitalIdentity
					.getCertificates();

			// log
			for (int i = 0; i < digitalIdentityCertificates.length; i++) {
				// Logs each certificate's runtime class; the copy below stores them into an iaik
				// X509Certificate array, which throws ArrayStoreException for any other class.
				logger.info(Integer.toString(i) + "th element's type: "
						+ digitalIdentityCertificates[i].getClass());
			}

			// Identity certificates come first, then the chain; for example 1 identity certificate
			// and a chain of 2 give 3 slots, with the chain at indexes 1 and 2. Duplicates are not
			// removed.
			iaikCertificates = new iaik.x509.X509Certificate[digitalIdentityCertificates.length
					+ certificateChain.length];
			System.arraycopy(digitalIdentityCertificates, 0, iaikCertificates,
					0, digitalIdentityCertificates.length);
			System.arraycopy(certificateChain, 0, iaikCertificates,
					digitalIdentityCertificates.length, certificateChain.length);
			signedDataStream.setCertificates(iaikCertificates);

			// add CRLs
			if (includeCRLs) {
				// Each CRL is converted to the IAIK type through its encoded bytes; when there are
				// none, setCRLs is not called.
				X509CRL[] crls = digitalIdentity.getCRLs();
				if (crls != null && crls.length > 0) {
					iaikCrls = new iaik.x509.X509CRL[crls.length];
					for (int i = 0; i < crls.length; i++) {
						iaikCrls[i] = new iaik.x509.X509CRL(crls[i]
								.getEncoded());
					}
					signedDataStream.setCRLs(iaikCrls);
				}
			}

			// The signer is identified by the issuer and serial number of the verification
			// certificate.
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
					digitalIdentity.getVerificationCertificate());
			// SHA-256 with RSA encryption is fixed here whatever the identity provides.
			SignerInfo signerInfo = new SignerInfo(
					issuerAndSerialNumber, AlgorithmID.sha256,
					AlgorithmID.rsaEncryption, digitalIdentity.getPrivateKey());

			// Two signed attributes are set: content type data and a signing time built from a
			// ChoiceOfTime created with no arguments.
			Attribute[] signedAttributes = new Attribute[2];
			signedAttributes[0] = new Attribute(ObjectID.contentType,
					new ASN1Object[] { ObjectID.pkcs7_data });
			signedAttributes[1] = new Attribute(ObjectID.signingTime,
					new ASN1Object[] { new ChoiceOfTime().toASN1Object() });
			signerInfo.setAuthenticatedAttributes(signedAttributes);

			signedDataStream.addSignerInfo(signerInfo);

			ContentInfoStream contentInfoStream = new ContentInfoStream(
					signedDataStream);

			// Writes the whole ContentInfo to output; the stream is not closed here.
			contentInfoStream.writeTo(this.output);

			// The inner try keeps a usage-data failure from failing a signature that has already
			// been written.
			try {
				SignatureDataEvent event = new SignatureDataEvent(
						UsageDataEventType.SIGNATURE_CMS);
				// The signer name comes from the verification certificate; the second argument is
				// left null.
				event.addSignerInfo(new X509CertificateHolder(digitalIdentity
						.getVerificationCertificate()).getName(), null);

				ApiObjects.INSTANCE.getUsageDataService().recordEvent(event);
			} catch (Exception e) {
				logger.warn("Usage data service failure.", e);
			}
		} catch (Exception e) {
			// Any other failure, including ArrayStoreException from the copy above, becomes
			// SIGNATURE_EXCEPTION (10004).
			throw new SdkException(SdkSignatureError.SIGNATURE_EXCEPTION, e);
		}
	}

    /**
     * Extract signed data from CMS enveloped file
     * @throws SdkException
     */
    public void extractSignedData() throws SdkException {
        logger.debug("Extracting signed data");
        if (input == null || output == null ) {
            throw new SdkException(SdkError.INVALID_ARGUMENTS,
                    "input and output are required parameters.");
        }

        try {
            // Only CMSException and IOException are wrapped as SIGNED_DATA_EXTRACTING_EXCEPTION;
            // other runtime exceptions propagate as they are.
            CMSSignedData signedData = new CMSSignedData(input);
            signedData.getSignedContent().write(output);
        } catch (CMSException | IOException e) {
            throw new SdkException(SdkSignatureError.SIGNED_DATA_EXTRACTING_EXCEPTION, e);
        }
        // Runs only after a successful write; registration failure is logged as a warning and does
        // not fail the extraction.
        try {
            UsageDataEvent event = new UsageDataEvent(
                    UsageDataEventType.EXTRACT_CMS_DATA.toString());
            ApiObjects.INSTANCE.getUsageDataService().recordEvent(event);
        } catch (Exception e) {
            logger.warn("Event registration failed", e);
        }
    }
}
