package com.zenritia.consigno.sdk.signature.pdf;

import com.zenritia.consigno.api.ApiObjects;
import com.zenritia.consigno.api.Certificate;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfSignatureResult;
import com.zenritia.consigno.api.signature.CertificationLevel;
import com.zenritia.consigno.api.signature.LtvTimestampHandler;
import com.zenritia.consigno.api.signature.LtvVerificationInfoHandler;
import com.zenritia.consigno.api.signature.SignatureAppearance;
import com.zenritia.consigno.api.signature.SignatureData;
import com.zenritia.consigno.api.udc.UsageDataEvent;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.api.udc.ValidationDataEvent;
import com.zenritia.consigno.sdk.core.credentials.SecureCredentials;
import com.zenritia.consigno.sdk.core.devices.IDevice;
import com.zenritia.consigno.sdk.core.events.IEventBroker;
import com.zenritia.consigno.sdk.core.events.LegacyAPIEvent;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.utils.DateUtils;
import com.zenritia.consigno.sdk.exceptions.SdkSignatureError;
import com.zenritia.consigno.sdk.signature.SignatureComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDFSignature provides methods to sign, validate, timestamp and apply Long Term Validation to a PDF file.
 * 
 */
public class PDFSignature {
	private static final Logger logger = LoggerFactory.getLogger(PDFSignature.class);

	private InputStream input;
	private OutputStream output;
	private IDevice device;
	private SecureCredentials credentials;
	private String signatureReason;
	private String signatureLocation;
	private PDFCertificationLevel certificationLevel;
	private String id;
	private PDFSignatureAppearance[] signatureAppearances;
	private String tsaUrl;
	private boolean embedRevocationInfoIntoSignature = false;

	@Autowired
	private IEventBroker eventBroker;

	@Autowired
	private SignatureComponent signatureComponent;

	/**
	 * Configure the current instance of PDFSignature, this method defaults output, device, credentials and
	 * signatureReason parameters to null
	 * 
	 * @param anInput
	 *            A PDF InputStream
	 */
	public void configure(InputStream anInput) {
		configure(anInput, null, null, null, null);
	}

	/**
	 * Configure the current instance of PDFSignature, this method defaults device, credentials and signatureReason
	 * parameters to null
	 * 
	 * @param anInput
	 *            A PDF InputStream
	 * @param anOutput
	 *            An OutputStream
	 */
	public void configure(InputStream anInput, OutputStream anOutput) {
		configure(anInput, anOutput, null, null, null);
	}

	/**
	 * Configure the current instance of PDFSignature, this method defaults device, credentials and signatureReason
	 * parameters to null
	 * 
	 * @param anInput
	 *            A PDF InputStream
	 * @param anOutput
	 *            An OutputStream
	 * @param aTsaUrl
	 *            The TSA service URL
	 */
	public void configure(InputStream anInput, OutputStream anOutput, String aTsaUrl) {
		// This overload takes no device or credentials, so sign() will reject it. It is suited
		// only to validate and timestamp operations.
		configure(anInput, anOutput, null, null, null);
		this.tsaUrl = aTsaUrl;
	}

	/**
	 * @param anInput
	 *            A PDF InputStream
	 * @param anOutput
	 *            A PDF OutputStream
	 * @param aDevice
	 *            A Signing device that have been initialized with the same device ID as the SecureCredentials
	 * @param aCredentials
	 *            The SecureCredentials object with the same device ID as the signing device
	 * @param aSignatureReason
	 *            The reason for the signature
	 */
	public void configure(InputStream anInput, OutputStream anOutput, IDevice aDevice,
			SecureCredentials aCredentials, String aSignatureReason) {
		logger.debug("Configuring new PDFSignature instance.");
		this.input = anInput;
		this.output = anOutput;
		this.device = aDevice;
		this.credentials = aCredentials;
		this.signatureReason = aSignatureReason;
	}

	/**
	 * @param anInput
	 *            A PDF InputStream
	 * @param anOutput
	 *            A PDF OutputStream
	 * @param aDevice
	 *            A Signing device that have been initialized with the same device ID as the SecureCredentials
	 * @param aCredentials
	 *            The SecureCredentials object with the same device ID as the signing device
	 * @param aSignatureReason
	 *            The reason for the signature
	 * @param embedRevInfoIntoSignature
	 *            embed the revocation data (CRLs/OCSPs) in the signature
	 */
	public void configure(InputStream anInput, OutputStream anOutput, IDevice aDevice,
			SecureCredentials aCredentials, String aSignatureReason, boolean embedRevInfoIntoSignature) {
		// This call must come first, because the five-argument configure resets the other fields
		// but not embedRevocationInfoIntoSignature.
		configure(anInput, anOutput, aDevice, aCredentials, aSignatureReason);
		this.embedRevocationInfoIntoSignature = embedRevInfoIntoSignature;
	}

	/**
	 * @param anInput
	 *            A PDF InputStream
	 * @param anOutput
	 *            A PDF OutputStream
	 * @param aDevice
	 *            A Signing device that have been initialized with the same device ID as the SecureCredentials
	 * @param aCredentials
	 *            The SecureCredentials object with the same device ID as the signing device
	 * @param aSignatureReason
	 *            The reason for the signature
	 * @param aSignatureLocation
	 *            The location for the signature
	 */
	public void configure(InputStream anInput, OutputStream anOutput, IDevice aDevice,
			SecureCredentials aCredentials, String aSignatureReason, String aSignatureLocation) {
		configure(anInput, anOutput, aDevice, aCredentials, aSignatureReason);
		this.signatureLocation = aSignatureLocation;
	}

	public void setCertificationLevel(PDFCertificationLevel aCertificationLevel) {
		this.certificationLevel = aCertificationLevel;
	}

	public void setSignatureAppearance(PDFSignatureAppearance... aPDFSignatureAppearances) {
		this.signatureAppearances = aPDFSignatureAppearances;
	}

	/**
	 * Signs the PDF InputStream and writes it to the OutputStream argument
	 */
	public void sign() throws SdkException {
		logger.debug("Applying signature");
		// The first check that runs. Output, device and credentials are required for sign() only,
		// while validate() needs just the input.
		if (input == null || output == null || device == null || credentials == null) {
			throw new SdkException(SdkError.INVALID_ARGUMENTS,
					"input, output, device and credentials are required parameters.");
		}

		PdfFile f = null;

		try {
			SignatureData sigData = null;
			// When no level has been set, the string value for no certification is used.
			String certLevel = CertificationLevel.NO_CERTIFICATION.value();
			if (certificationLevel != null) {
				certLevel = certificationLevel.getName();
			}

			logger.debug("Will apply certification level: {}", certLevel);
			// With several appearances, each signature is applied in turn over the previous
			// result, so that earlier signatures stay intact. The whole document is buffered in
			// memory for each pass.
			if (signatureAppearances != null) {
				f = new PdfFile(input);

				List<PDFSignatureAppearance> appearances = Arrays.asList(signatureAppearances);
				Iterator<PDFSignatureAppearance> iter = appearances.iterator();

				while (iter.hasNext()) {
					PDFSignatureAppearance appearance = iter.next();
					// The digital identity is fetched again from the device for every appearance.
					sigData = new SignatureData(new Certificate(device.getDigitalIdentity(credentials)),
							certLevel, signatureReason, appearance.getSignatureAppearance(),
							signatureLocation);
					sigData.setId(id);

					// Each appearance is signed on the result of the previous signature
					ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
					f.setEmbedRevocationInfoIntoSignature(this.embedRevocationInfoIntoSignature);
					f.sign(tmpOut, sigData);

					if (iter.hasNext()) {
						// The previous PdfFile is replaced without being closed. Only the last one
						// is closed in the finally block.
						f = new PdfFile(new ByteArrayInputStream(tmpOut.toByteArray()));
					} else {
						// Output is written only after the last signature, so a failure partway
						// through writes nothing to the output.
						IOUtils.copy(new ByteArrayInputStream(tmpOut.toByteArray()), this.output);
					}
				}
			} else {
				// With no appearances set, a default SignatureAppearance is used.
				f = new PdfFile(input);
				sigData = new SignatureData(new Certificate(device.getDigitalIdentity(credentials)),
						certLevel, signatureReason, new SignatureAppearance(), signatureLocation);
				sigData.setId(id);
				f.setEmbedRevocationInfoIntoSignature(this.embedRevocationInfoIntoSignature);
				f.sign(output, sigData);
			}
		} catch (Exception e) {
			// Every failure, including device errors, is wrapped as SIGN_PDF_EXCEPTION.
			throw new SdkException(SdkSignatureError.SIGN_PDF_EXCEPTION, e);
		} finally {
			if (f != null) {
				f.close();
			}
		}
	}
	
	public PDFSignatureResult validate() throws SdkException {
		return validate(null, null);
	}

	public PDFSignatureResult validate(Date aValidationDate) throws SdkException {
		return validate(null, aValidationDate);
	}

	public PDFSignatureResult validate(String aCustomRulesExpression) throws SdkException {
		return validate(aCustomRulesExpression, null);
	}

	/**
	 * Validates the signatures of the PDF InputStream
	 * 
	 * @param aCustomRulesExpression
	 *            Custom rules expression applied to the result, may be null
	 * @param aValidationDate
	 *            The validation date, may be null
	 * @return The validation result, with the MD5 checksum of the validated document
	 * @throws SdkException
	 */

	public PDFSignatureResult validate(String aCustomRulesExpression, Date aValidationDate)
			throws SdkException {
		logger.debug("Validating signature");
		if (input == null) {
			throw new SdkException(SdkError.INVALID_ARGUMENTS, "input is a required parameter.");
		}
		PdfSignatureResult result = null;
		PDFSignatureResult signatureResult = null;
		PdfFile f = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// The MD5 hash covers only the bytes PdfFile actually read from the stream. If the
			// parser does not read the input to its end, the checksum is not of the whole file.
			InputStream digestStream = new DigestInputStream(input, md);
			f = new PdfFile(digestStream);
			result = f.validSignature(aValidationDate);
			signatureResult = new PDFSignatureResult(result, aCustomRulesExpression, aValidationDate);
			signatureResult.setChecksumAlg("md5");
			signatureResult.setChecksumValue(Hex.encodeHexString(md.digest()));
			return signatureResult;
		} catch (Exception e) {
			throw new SdkException(SdkSignatureError.VALIDATE_PDF_EXCEPTION, e);
		} finally {
			if (f != null) {
				f.close();
			}

			// The event is sent only when validation succeeds. Failures to send it are logged and
			// never hide the returned result.
			if (null != result && null != signatureResult) {
				try {
					ValidationDataEvent event = new ValidationDataEvent(
							UsageDataEventType.VALIDATION_SIGNATURE_PDF, result);
					event.setChecksumAlg(signatureResult.getChecksumAlg());
					event.setChecksumValue(signatureResult.getChecksumValue());
					event.setValidationDate(DateUtils.convertISO8601(aValidationDate));
					event.setId(signatureResult.getId());
					if (this.eventBroker != null) {
						this.eventBroker.receive(new LegacyAPIEvent(event));
					}
				} catch (Exception e) {
					logger.warn("Event registration failed", e);
				}
			}
		}
	}

	/**
	 * Applies Long Term Validation to the PDF: updates the DSS, then applies a document timestamp.
	 * 
	 * @throws SdkException
	 */
	public void upgradeLTV() throws SdkException {
		try {
			// The DSS update is buffered in memory, and its output becomes the input that gets
			// timestamped. The order matters because the timestamp must cover the added validation
			// data.
			ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();

			try {
				internalUpdateDss(input, tmpOut);
				internalTimestamp(new ByteArrayInputStream(tmpOut.toByteArray()), output);
			} finally {
				if (tmpOut != null)
					tmpOut.close();
			}
		} catch (IOException e) {
			throw new SdkException(SdkSignatureError.LTV_VERIF_INFO_EXCEPTION, e);
		}

		// Usage recording happens after the output is written, so a failure there is only logged.
		try {
			UsageDataEvent event = new UsageDataEvent(UsageDataEventType.UPGRADE_LTV.toString());
			ApiObjects.INSTANCE.getUsageDataService().recordEvent(event);
		} catch (Exception e) {
			logger.warn("Event registration failed", e);
		}
	}

	/**
	 * Adds the Long-Term Validation Information for the document.
	 * 
	 * @throws SdkException
	 */
	public void updateDss() throws SdkException {
		// Unlike timestamp(), this method records no usage event.
		this.internalUpdateDss(this.input, this.output);

	}

	private void internalUpdateDss(InputStream anInput, OutputStream anOutput) throws SdkException {
		try {
			LtvVerificationInfoHandler ltvVerificationInfoHandler = this.signatureComponent
					.createLtvVerificationInfoHandler(anInput, anOutput);
			ltvVerificationInfoHandler.update();
		} catch (Exception e) {
			throw new SdkException(SdkSignatureError.LTV_VERIF_INFO_EXCEPTION, e);
		}
	}

	/**
	 * Applies a document timestamp to the PDF
	 * 
	 * @throws SdkException
	 */
	public void timestamp() throws SdkException {
		this.internalTimestamp(this.input, this.output);

		try {
			UsageDataEvent event = new UsageDataEvent(UsageDataEventType.TIMESTAMP.toString());
			ApiObjects.INSTANCE.getUsageDataService().recordEvent(event);
		} catch (Exception e) {
			logger.warn("Event registration failed", e);
		}
	}

	private void internalTimestamp(InputStream anInput, OutputStream anOutput) throws SdkException {
		try {
			LtvTimestampHandler ltvTimestampHandler = this.signatureComponent
					.createLtvTimestampHandler(anInput, anOutput, this.tsaUrl);
			ltvTimestampHandler.applyDocTimestamp();
		} catch (Exception e) {
			throw new SdkException(SdkSignatureError.DOC_TIMESTAMP_EXCEPTION, e);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
