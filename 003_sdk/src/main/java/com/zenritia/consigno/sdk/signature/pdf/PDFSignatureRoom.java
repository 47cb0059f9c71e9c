/*
 * Runs a PDF signature in two steps, with the private key held by an external signer. startProcess
 * checks its inputs and opens the document into a stamper that writes to a work file from the
 * process store. It sets the appearance and a CAdES-detached crypto dictionary, reserves room for
 * the signature contents and hashes the byte range around that room. It then stores a process
 * object under a random UUID and returns that id with the Base64 data to sign. endProcess loads
 * the process by id, builds the encoded PKCS#7 from the client's raw signature plus any timestamp
 * and OCSP response, zero-pads it into the reserved room, closes the appearance and copies the
 * finished work file out. The two calls share state only through the process store, so endProcess
 * needs an id returned by startProcess.
 */
package com.zenritia.consigno.sdk.signature.pdf;

import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfSignatureAppDataDict;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClientBouncyCastle;
import com.zenritia.com.lowagie.text.pdf.PdfCadesSignatureHandler;
import com.zenritia.com.lowagie.text.pdf.PdfSignatureAppearanceMapper;
import com.zenritia.consigno.api.ApiInitializer;
import com.zenritia.consigno.api.signature.SignatureAppearance;
import com.zenritia.consigno.api.utils.IntuitiveStringComparator;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.process.IProcessStore;
import com.zenritia.consigno.sdk.core.process.ProcessStoreFactory;
import com.zenritia.consigno.sdk.exceptions.SdkSignatureError;
import com.zenritia.consigno.sdk.signature.DigestInfo;
import com.zenritia.consigno.sdk.signature.utils.CertificateUtils;
import com.zenritia.consigno.sdk.signature.utils.PDFUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PDFSignatureRoom implements ISignatureRoom
{

	private static final Logger logger = LoggerFactory.getLogger(PDFSignatureRoom.class);

	/**
	 * Digest name for the shortest overload, SHA-256 when the property is unset; it goes to
	 * MessageDigest.getInstance, so it must be a JCA digest name.
	 */
	@Value("${external.signature.default.algorithm:SHA-256}")
	private String defaultSignatureAlgorithm;
	
	/**
	 * Taken once from the factory at construction; it holds both the work file and the process
	 * object between startProcess and endProcess.
	 */
	IProcessStore processStore;

	@Autowired
	public PDFSignatureRoom(
			ProcessStoreFactory processStoreFactory) {
		super();
		this.processStore = processStoreFactory.getDefaultProcessStore();
	}


	/**
	 * Uses the configured default digest, empty reason and location, no certification level and no
	 * visible appearance.
	 */
	@Override
	public ExternalSignaturePreparation startProcess(InputStream aDocument, X509Certificate aCertificate) throws SdkException {
		String signatureAlgorithm = defaultSignatureAlgorithm;
		String signatureReason = "";
		String signatureLocation = "";
		PDFCertificationLevel certificationLevel = PDFCertificationLevel.NO_CERTIFICATION;
		PDFSignatureAppearance signatureAppearance = null;
		return startProcess(aDocument, aCertificate, signatureAlgorithm, signatureReason, signatureLocation, certificationLevel, signatureAppearance);
	}

	/**
	 * Same as the fuller overload with an empty location.
	 */
	public ExternalSignaturePreparation startProcess(InputStream aDocument, X509Certificate aCertificate, String aSignatureAlgorithm, String aSignatureReason, 
			PDFCertificationLevel aCertificationLevel, PDFSignatureAppearance aSignatureAppearance) throws SdkException {
		String signatureLocation = "";
		return startProcess(aDocument, aCertificate, aSignatureAlgorithm, aSignatureReason, signatureLocation, aCertificationLevel, aSignatureAppearance);
	}
	
	
	public ExternalSignaturePreparation startProcess(InputStream aDocument, X509Certificate aCertificate, String aSignatureAlgorithm, String aSignatureReason, String aLocation, 
			PDFCertificationLevel aCertificationLevel, PDFSignatureAppearance aSignatureAppearance) throws SdkException {
		
		// Revocation info is not embedded on this path.
		return startProcess(aDocument, aCertificate, aSignatureAlgorithm, aSignatureReason, aLocation, aCertificationLevel, aSignatureAppearance, false);

	}

	
	public ExternalSignaturePreparation startProcess(InputStream aDocument, X509Certificate aCertificate, String aSignatureAlgorithm, String aSignatureReason, String aLocation, 
			PDFCertificationLevel aCertificationLevel, PDFSignatureAppearance aSignatureAppearance, boolean anEmbedRevocationInfoIntoSignature) throws SdkException {

		if (aDocument == null) {
			logger.error("Document not provided");
			throw new SdkException(SdkError.INVALID_ARGUMENTS);
		}
		if (aCertificate == null) {
			logger.error("Certificate not provided");
			throw new SdkException(SdkError.INVALID_ARGUMENTS);
		}
		// The certificate's usage must permit digital signatures, as judged by CertificateUtils.
		if (! CertificateUtils.isDigitalSignatureCertificate(aCertificate)) {
			logger.error("Certificate not defined for digital signature purposes.");
			throw new SdkException(SdkError.INVALID_ARGUMENTS, "Certificate not defined for digital signature purposes.");
		}

		PdfReader pdfReader = null;
		try {
			//Init PDFReader
			pdfReader = new PdfReader(aDocument);

			// Create a unique ID for the process
			String processId = UUID.randomUUID().toString();

			// Get signature date
			java.util.Calendar signatureDate = java.util.Calendar.getInstance();

			// Get the certificate chain
			List<X509Certificate> certChain = CertificateUtils.getCertificateChain(aCertificate);
			// The chain feeds both setCrypto and the CAdES handler, so a missing or empty chain
			// stops the process.
			if (certChain == null || certChain.isEmpty()) {
				throw new SdkException(SdkError.INVALID_ARGUMENTS, "Certificate Chain not available. Certificate not trusted?");
			}
			
			//Create the hash
			MessageDigest messageDigest = null;
			try {
				// An unknown digest name fails here, before the work file is created.
				messageDigest = MessageDigest.getInstance(aSignatureAlgorithm);
			} catch (Exception e) {
				logger.error("Invalid signature algorithm", e);
				throw new SdkException(SdkError.INVALID_ARGUMENTS, "Algorithm not supported: " + aSignatureAlgorithm);
			}

			// convert list to array
			X509Certificate[] certificateChain = new X509Certificate[certChain.size()];
			certificateChain = certChain.toArray(certificateChain);

			// Get the OCSP response
			BasicOCSPResp basicOCSPResponse = CertificateUtils.getOCSPResponse(aCertificate, certificateChain, signatureDate.getTime());

			// Create the work file where the signed document is written
			File tempFile = processStore.createWorkFile(processId, ".pdf");

			// '\0' keeps the document's PDF version, and append mode writes an incremental update,
			// so earlier revisions and signatures stay intact.
			PdfStamper stamper = PdfStamper.createSignature(pdfReader, null, '\0', tempFile, true);

			// Prepare the digital signature on the appearance
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			// The stamper has no output stream, so only the temp file holds the signed output.
			appearance.setSignDate(signatureDate);
			// Maps the enum to OpenPDF's integer certification level.
			appearance.setCertificationLevel(PDFUtils.getCertificationLevelValue(aCertificationLevel));
			appearance.setAcro6Layers(true);

			// Set signature appearance and reason
			if( aSignatureAppearance != null ) {
				SignatureAppearance signatureAppearance = aSignatureAppearance.getSignatureAppearance();
				
				// Render mode, text, image and logo, on OpenPDF's layouts
				PdfSignatureAppearanceMapper.apply(appearance, signatureAppearance, signatureAppearance.getCustomText());


				// Only the first listed field name is used, and it must be a blank signature
				// field, otherwise SIGNATURE_FIELD_NOT_FOUND is thrown.
				if( signatureAppearance.getSignatureFieldNames() != null && ! signatureAppearance.getSignatureFieldNames().isEmpty() ){
					String signatureFieldName = signatureAppearance.getSignatureFieldNames().get(0);
					if (! getBlankSignatureFieldsNames(pdfReader).contains(signatureFieldName) ) {
						logger.error("Signature field(s) not found: " + signatureFieldName);
						throw new SdkException(SdkSignatureError.SIGNATURE_FIELD_NOT_FOUND_EXCEPTION, signatureFieldName);
					}

					// Failures inside setVisibleSignature are reported as the same field-not-found
					// error.
					try {
						appearance.setVisibleSignature(signatureFieldName);
					} catch (Exception e) {
						logger.error("Signature field(s) not found: " + signatureFieldName, e);
						throw new SdkException(SdkSignatureError.SIGNATURE_FIELD_NOT_FOUND_EXCEPTION, signatureFieldName);
					}
				}

				if (StringUtils.isNotBlank(aSignatureReason)) {
					appearance.setReason(aSignatureReason);
				}
			}

			// Set signature crypto dictionary, which contains signature information
			PdfSignature signatureDictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.CAdES.detached"));
			signatureDictionary.setDate(new PdfDate(signatureDate));

			PdfPKCS7.X509Name subjectFields = PdfCadesSignatureHandler.getSubjectFields(aCertificate);
			String commonName = subjectFields.getField("CN"); 
			signatureDictionary.setName(commonName);

			if (appearance.getReason() != null) {
				signatureDictionary.setReason(appearance.getReason());
			}
			if (StringUtils.isNotBlank(aLocation)) {
				signatureDictionary.setLocation(aLocation);
			}

			// Set App information
			String product = ApiInitializer.INSTANCE.getProduct();
			String version = ApiInitializer.INSTANCE.getVersion();
			// Build properties are written only for a non-blank product name; the version goes
			// into REx only inside that branch.
			if ( StringUtils.isNotBlank(product) ) {
				PdfSignatureAppDataDict propBuildDic = signatureDictionary.getPdfSignatureBuildProperties().getPdfSignatureAppProperty();
				propBuildDic.setName(product);
				propBuildDic.setOs(System.getProperty("os.name"));
				if ( StringUtils.isNotBlank(version) ) {
					propBuildDic.setrEx(version);
				}
			}

			appearance.setCryptoDictionary(signatureDictionary);


            // The key stays null because the external signer holds it; setCrypto receives only the
            // chain and any CRLs.
            PrivateKey privateKey = null;

            // Revocation info
            X509CRL[] crls = null;
            // CRLs are fetched only when embedding is requested; otherwise crls stays null and the
            // handler gets none.
            if( anEmbedRevocationInfoIntoSignature ) {
                crls = CertificateUtils.getCRLs(aCertificate, certificateChain, signatureDate.getTime());
            }

            // Set the certificate chain and revocation info; the key stays external
			appearance.setCrypto(privateKey, certificateChain, crls, PdfSignatureAppearance.WINCER_SIGNED);


			byte[] ocspResponse = null;
			if ( basicOCSPResponse != null ) {
				try {
					ocspResponse = basicOCSPResponse.getEncoded();
				} catch (Exception e) {
					logger.error("An error occurred while getting the OCSP response bytes", e);
				}
			}
			
			// Compute the total contents size by including the CRL, OCSP and TSA
			HashMap<PdfName,Integer> estimatedSizes = new HashMap<PdfName,Integer>();
			
			// Base reservation of 8192 bytes for the CMS structure. Example: two CRLs of 1500 and
			// 2500 bytes, a 1800-byte OCSP response and a TSA give 8192 + 1800 + 4000 + 4096 =
			// 18088 bytes, so CONTENTS reserves 36178 characters. OCSP bytes count only when
			// embedding is on.
			int contentEstimated = 8192;
			int crlSizeValue = 0;
            if( anEmbedRevocationInfoIntoSignature ) {
                if( crls != null && crls.length > 0 ) {
                    for( X509CRL crl : crls )
                        crlSizeValue += crl.getEncoded().length;
                }
                if ( ocspResponse != null ){
                    contentEstimated += ocspResponse.length;
                }
            }
			contentEstimated += crlSizeValue;

			// The same URL lookup drives getTimestampToken in endProcess, so a TSA reservation
			// here matches a token request there.
			boolean hasTSA = StringUtils.isNotBlank(CertificateUtils.getTimeStampAuthorityURL(aCertificate));
			if ( hasTSA ){
				contentEstimated += 4096;
			}
						
			// Contents are hex-written: two characters per byte plus the delimiters
			estimatedSizes.put(PdfName.CONTENTS, contentEstimated * 2 + 2);

			// preClose reserves the signature space and prepares the byte range to hash
			appearance.preClose(estimatedSizes);

			// The room is already reserved by preClose, so this only warns.
			if( contentEstimated > 32767 ) {
				logger.warn("Signature size is too large for PDF/A compliance: " + contentEstimated);				
			}
			
			// contentEstimated serves only as the chunk size for reading the range stream.
			byte[] buffer = new byte[contentEstimated];
			InputStream rangeStream = appearance.getRangeStream();

			int bytesRead;
			// Reads until the stream reports 0 or -1 bytes; the digest covers every byte except
			// the reserved contents.
			while ((bytesRead = rangeStream.read(buffer)) > 0) {
				messageDigest.update(buffer, 0, bytesRead);
			}

			byte[] digest = messageDigest.digest();

			String securityProviderName = ""; 
			PdfCadesSignatureHandler signatureHandler = null;
			// With embedding, the handler gets the CRLs and two extra flags; without it, it gets
			// no CRLs. Either way the key is null.
			if( anEmbedRevocationInfoIntoSignature ) {
				signatureHandler = new PdfCadesSignatureHandler(aCertificate, null, certificateChain, crls, aSignatureAlgorithm, securityProviderName, false, true);
			} else {
                signatureHandler = new PdfCadesSignatureHandler(aCertificate, privateKey, certificateChain, null, aSignatureAlgorithm, securityProviderName);
            }
			

			// Store the process
			PDFExternalSignatureProcess externalProcess = new PDFExternalSignatureProcess(signatureDate, ocspResponse, contentEstimated, appearance, digest, crls, signatureHandler);
			// Storing makes the stamper state, digest and reservation size available to endProcess
			// under processId.
			processStore.store(processId, externalProcess);

			// Get the Data to sign
			byte[] dataToSign = externalProcess.getDigestInfo();
			// The bytes the external signer must sign come from the stored process and go back
			// Base64-encoded with the id that endProcess needs.
			String base64EncodedDataToSign = Base64.encodeBase64String(dataToSign);

			return new ExternalSignaturePreparation(processId, new DigestInfo(base64EncodedDataToSign));

		} catch (SdkException e) {
			// Rethrown unchanged so specific errors are not wrapped as preparation errors.
			throw e;
		} catch (Exception e) {
			throw new SdkException(SdkSignatureError.SIGNATURE_PREPARATION_EXCEPTION, e);
		} finally{
			// The reader is closed on every path, while the stored appearance and work file remain
			// for endProcess.
			if( pdfReader != null ){
				pdfReader.close();
			}
		}

	}

	/**
	 * Collects the names of unsigned signature fields, skipping non-String entries, in
	 * IntuitiveStringComparator order; startProcess uses it to validate the requested field.
	 */
	public List<String> getBlankSignatureFieldsNames(PdfReader aPdfReader) {
		List<String> blankSignatureFieldsNames = new ArrayList<String>();

		List<?> blankSignatureNames = aPdfReader.getAcroFields().getFieldNamesWithBlankSignatures();
		for (Object obj : blankSignatureNames) {
			if( obj instanceof String ) {
				String blankSignatureName = (String) obj;
				blankSignatureFieldsNames.add(blankSignatureName);
			}
		}
		Collections.sort(blankSignatureFieldsNames, new IntuitiveStringComparator());
		
		return blankSignatureFieldsNames;
	}
	
	

	/**
	 * Lookup comes before the stream check, so an unknown id fails even when no stream is given.
	 */
	@Override
	public void endProcess(String aProcessId, byte[] aRawSignature, OutputStream anOutputStream) throws SdkException {

		PDFExternalSignatureProcess process = (PDFExternalSignatureProcess) processStore.getProcess(aProcessId);
		if( process == null ){
			logger.error("Process not found: " + aProcessId);
			throw new SdkException(SdkSignatureError.SIGNATURE_PROCESS_NOT_FOUND_EXCEPTION);
		}
		if( anOutputStream == null ){
			logger.error("Required arguments are not provided");
			throw new SdkException(SdkError.INVALID_ARGUMENTS);
		}
		
		// A non-null signature replaces any stored one; a null one is accepted only if the process
		// already holds a non-empty raw signature.
		if( aRawSignature != null ) {
			process.setRawSignature(aRawSignature);
		} 
		else if( process.getRawSignature() == null || process.getRawSignature().length == 0 ) {
			throw new SdkException(SdkSignatureError.SIGNATURE_PROCESS_INCOMPLETE_EXCEPTION);
		}

		byte[] sg = null;
		
		// The raw signature is injected with a fixed "RSA" encryption algorithm name and no RSA
		// data.
		process.getPdfPKCS7().setExternalDigest(process.getRawSignature(), null, "RSA");

		// Combines the start-time digest and signing time, a timestamp token that may be null, and
		// the OCSP bytes, which may also be null.
		sg = process.getPdfPKCS7().getEncodedPKCS7(process.getDigest(), process.getSigningTime(), getTimestampToken(process), process.getOcspResponse());

		// Make sure the reserved space is large enough for the encoded signature
		logger.debug("contentEstimated: " + process.getContentEstimated());
		logger.debug("sg.length: " + sg.length);
		// The encoded PKCS#7 must fit the reserved bytes: with 18088 reserved, a 18100-byte result
		// fails here and the document stays unsigned.
		if ( process.getContentEstimated() < sg.length) {
			throw new SdkException(SdkSignatureError.INSUFFICIENT_SIGNATURE_SPACE_EXCEPTION, "Need more space to be reserved for the signature. Estimation falls short: " + sg.length + " vs. " + process.getContentEstimated());
		}

		if( process.getContentEstimated() > 32767 ) {
			logger.warn("Signature size is too large for PDF/A compliance: " + process.getContentEstimated());
		}
		
		// Zero-padding to exactly the reserved size makes the hex string fill the placeholder that
		// preClose created.
		byte[] out = new byte[process.getContentEstimated()];
		System.arraycopy(sg, 0, out, 0, sg.length);

		PdfDictionary contentsDictionary = new PdfDictionary();
		contentsDictionary.put(PdfName.CONTENTS, new PdfString(out).setHexWriting(true));

		try {
			// close writes the contents into the placeholder and finishes the work file that is
			// copied next.
			process.getAppearance().close(contentsDictionary);
		} catch (Exception e) {
			logger.error("An error occurred while signing the document.");
			throw new SdkException(SdkSignatureError.SIGNATURE_EXCEPTION);
		}

		// Streams the signed work file to the caller.
		processStore.copyFinalWorkFile(aProcessId, ".pdf", anOutputStream);

	}

	/**
	 * Takes the certificate and raw signature from the stored process.
	 */
	private byte[] getTimestampToken (PDFExternalSignatureProcess aSignatureProcess){
		return getTimestampToken(aSignatureProcess.getSigningCertificate(), aSignatureProcess.getRawSignature());
	}

	/**
	 * Returns null when the certificate has no TSA URL or any step fails, so the signature is then
	 * built without a timestamp.
	 */
	private byte[] getTimestampToken(X509Certificate aSigningCertificate, byte[] aDigest){

		String tsaUrl = CertificateUtils.getTimeStampAuthorityURL(aSigningCertificate);

		if(StringUtils.isNotBlank(tsaUrl)) {
			TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(tsaUrl);

			try {
				// aDigest receives the raw signature from the overload above; it is hashed with
				// the TSA client's digest to form the imprint.
				byte[] tsImprint = tsaClient.getMessageDigest().digest(aDigest);
				return tsaClient.getTimeStampToken(null, tsImprint);
			}
			catch (Exception e) {
				logger.warn("An error occurred while trying to fetch TS response", e);
				return null;
			}
		} else {
			return null;
		}
	}

}
