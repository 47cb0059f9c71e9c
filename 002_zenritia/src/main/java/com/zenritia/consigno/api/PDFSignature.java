/*
 * Signs and validates PDF documents through PdfFile. Settings come from whichever context built
 * the object: signing needs a PDFSignatureContext, validation a ValidationContext, and the other
 * context stays null. Both operations check the license feature first, then open a PdfFile from
 * the context input and close it in a finally block. Failures after those checks are stored on the
 * returned result rather than thrown.
 */
package com.zenritia.consigno.api;

import com.zenritia.consigno.api.acl.Feature;
import com.zenritia.consigno.api.acl.LicenseManager;
import com.zenritia.consigno.api.exceptions.APIInitializationException;
import com.zenritia.consigno.api.exceptions.ApiError;
import com.zenritia.consigno.api.exceptions.ApiException;
import com.zenritia.consigno.api.pdf.PdfFile;
import com.zenritia.consigno.api.pdf.PdfSignatureResult;
import com.zenritia.consigno.api.pdf.PdfSignatureResultBuilder;
import com.zenritia.consigno.api.signature.SignatureAppearance;
import com.zenritia.consigno.api.signature.SignatureData;
import com.zenritia.consigno.api.signature.X509CertificateHolder;
import com.zenritia.consigno.api.udc.UsageDataEventType;
import com.zenritia.consigno.api.udc.ValidationDataEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represent the API of a PDF Signature operation.
 */
class PDFSignature extends Signature {
	/** slf4j Logger reference */
	private final static Logger logger = LoggerFactory.getLogger(PDFSignature.class);

	/**
	 * Constructs a new PDFSignature with a given PDFSignatureContext.
	 *
	 * @param aSignatureContext a given PDFSignatureContext.
	 * @throws APIInitializationException if there is some problem with the initialization of API.
	 */
	PDFSignature(PDFSignatureContext aSignatureContext) throws APIInitializationException {
		super(aSignatureContext);
	}

	/**
	 * Constructs a new PDFSignature with a given ValidationContext.
	 *
	 * @param aValidationContext a given ValidationContext.
	 * @throws APIInitializationException if there is some problem with the initialization of API.
	 */
	PDFSignature(ValidationContext aValidationContext) throws APIInitializationException {
		super(aValidationContext);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenritia.consigno.api.Signature#sign()
	 */
	@Override
	public SignatureResult sign() throws APIInitializationException, ApiException {

		// Checked before anything is opened, so an unlicensed call throws ApiException and never
		// touches the input.
		if (!LicenseManager.INSTANCE.isAllowedFeature(Feature.SIGNATURE)) {
			throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.SIGNATURE.toString());
		}

		final PDFSignatureContext ctx = getPDFSignatureContext();
		// Null when this object was built from a ValidationContext, because the signing context
		// field is then never set.
		if (ctx == null) {
			throw new IllegalStateException();
		}
		SignatureResult result = new SignatureResult();
		PdfFile pdfFile = null;
		try {

			pdfFile = new PdfFile(ctx.getInput());
			final PDFSignatureAppearance appearance = ctx.getAppearance();
			// A missing appearance falls back to a default SignatureAppearance, so signing still
			// proceeds.
			final SignatureAppearance signatureAppearance = appearance != null ? new SignatureAppearance(appearance) : new SignatureAppearance();
			final SignatureData signatureData = new SignatureData();
			signatureData.setCertificate(ctx.getCertificate());
			signatureData.setSignatureAppearance(signatureAppearance);
			signatureData.setSignatureReason(ctx.getReason());
			signatureData.setCertificationLevel(ctx.getCertificationLevel());
			// Writes the signed PDF to the context output; that stream is not closed here, so the
			// caller keeps ownership of it.
			pdfFile.sign(ctx.getOutput(),signatureData);

		} catch(Exception e) {
			// Any failure, including an input that makes the PdfFile constructor throw, is
			// recorded on the result and the method still returns normally.
			result.setException(e);
		} finally {

			// Null when the PdfFile constructor itself failed, so there is nothing to close.
			if(pdfFile != null) {
				pdfFile.close();
			}

		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenritia.consigno.api.Signature#validate()
	 */
	@Override
	public PdfSignatureResult validate() throws APIInitializationException, ApiException {
		if (!LicenseManager.INSTANCE.isAllowedFeature(Feature.SIGNATURE_VALIDATION)) {
			throw new ApiException(ApiError.FEATURE_NOT_AUTHORIZED_EXCEPTION, Feature.SIGNATURE_VALIDATION.toString());
		}

		final ValidationContext ctx = getValidationContext();
		if (ctx == null) {
			throw new IllegalStateException();
		}
		// This empty result is returned only if opening or building fails; on success the
		// builder's result replaces it.
		PdfSignatureResult result = new PdfSignatureResult();
		PdfFile pdfFile = null;
		try {

			pdfFile = new PdfFile(ctx.getInput());
			PdfSignatureResultBuilder builder = new PdfSignatureResultBuilder();
			result = builder.build(pdfFile);

			// Runs after the result is built, and its own catch keeps a usage-service failure from
			// marking the validation as failed.
			try { // Best effort to Record Usage Data

				final ValidationDataEvent event = new ValidationDataEvent(UsageDataEventType.VALIDATION_SIGNATURE_PDF);

				final List<SingleSignatureResult> ssrs = result.getResults();
				for (final SingleSignatureResult ssr : ssrs) {
					event.addSignerInfo(new X509CertificateHolder(ssr.getSignerStatus().getCertificate()).getName(), null);
				}

				ApiObjects.INSTANCE.getUsageDataService().recordEvent(event);

			} catch(Exception e) {
				logger.warn("Usage data service failure.", e);
			}
		} catch(Exception e) {
			result.setException(e);
		} finally {
			if(pdfFile != null) {
				pdfFile.close();
			}
		}
		return result;
	}

	/**
	 * Only the factory's PDF branch builds a signing PDFSignature, and it passes a
	 * PDFSignatureContext, so the cast holds on that path.
	 */
	private PDFSignatureContext getPDFSignatureContext() {
		return (PDFSignatureContext) getSignatureContext();
	}

}
