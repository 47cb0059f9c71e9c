/*
 * Prepares an external PDF signature from an input document and an X.509 certificate file, as
 * either a CLI command or a daemon action. handleInput copies request entries into the same fields
 * and calls execute. execute opens the input and parses the certificate, then builds an optional
 * visible appearance from fieldname and img. It resolves a certification level, fills in a default
 * algorithm and passes everything to PDFSignatureRoom.startProcess. Unreadable input is reported
 * as FILE_NOT_FOUND_EXCEPTION, argument problems as INVALID_ARGUMENTS, and preparation failures
 * through SdkException.fromException.
 */
package com.zenritia.consigno.sdk.signature.cli;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.Daemon;
import com.zenritia.consigno.sdk.core.cli.DaemonUtils;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;
import com.zenritia.consigno.sdk.core.cli.IDaemonExecutable;
import com.zenritia.consigno.sdk.core.exceptions.SdkError;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.utils.CLIUtils;
import com.zenritia.consigno.sdk.signature.pdf.ExternalSignaturePreparation;
import com.zenritia.consigno.sdk.signature.pdf.PDFCertificationLevel;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignatureAppearance;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignatureRoom;
import com.zenritia.consigno.sdk.signature.utils.PDFUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@CLI(name = "prepareextsignpdf", args = false, desc = "Prepares an external PDF signature.")
@Daemon(uri = "consigno-signature", action = "prepareExtSignPDF", exchangeType=Map.class)
public class PrepareExtSignPDF implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {
	
	private final static Logger logger = LoggerFactory.getLogger(PrepareExtSignPDF.class);
	
	/**
	 * Resolved by Spring from external.signature.default.algorithm, falling back to SHA-256 when
	 * the property is unset; execute uses it when no algorithm was given.
	 */
	@Value("${external.signature.default.algorithm:SHA-256}")
	private String defaultSignatureAlgorithm;

	private final PDFSignatureRoom signatureRoom;
	
	@CLIOption(name = "in", required = true)
	private String in; 
	@CLIOption(name = "certificate", required = true)
	private String certificate;
	@CLIOption(name = "algorithm")
	private String algorithm;
	@CLIOption(name = "reason")
	private String reason;
	@CLIOption(name = "fieldname")
	private String fieldname;
	@CLIOption(name = "img")
	private String img;
	/**
	 * Always empty; passed as the custom text of any appearance built in execute.
	 */
	private final String customText = "";
	/**
	 * When non-blank, it is parsed by PDFCertificationLevel.fromString; otherwise certLevel keeps
	 * its NO_CERTIFICATION default.
	 */
	private String certificationLevel;
	
	@Autowired
	public PrepareExtSignPDF(PDFSignatureRoom aSignatureRoom) {
		signatureRoom = aSignatureRoom;
	}
	
	@Override
	public ActionResponse execute() {
		InputStream input = null;
		try {
			// A failure here returns before any certificate stream exists, so there is nothing
			// else to close.
			input = CLIUtils.getInputStream(in);
		} catch (Exception e) {
			logger.error("An error occurred while reading the input file.", e);
			return new ActionResponse(new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION));
		}
		InputStream certInput = null;
		X509Certificate cert = null;
		PDFCertificationLevel certLevel = PDFCertificationLevel.NO_CERTIFICATION;
		PDFSignatureAppearance appearance = null;
		try {
			certInput = new FileInputStream(new File(certificate));
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)certFactory.generateCertificate(certInput);
			// An appearance is built only when a field name is given; otherwise appearance stays
			// null. For example, fieldname "Sig1" with a blank img takes the text-only overload,
			// while a non-blank img selects the image overload.
			if(StringUtils.isNotBlank(fieldname)){
				if(StringUtils.isNotBlank(img)){
					appearance = PDFUtils.getPDFSignatureAppearance(fieldname, img, customText);
				} else {
					appearance = PDFUtils.getPDFSignatureAppearance(fieldname, customText);
				}
			}
			if(StringUtils.isNotBlank(certificationLevel)){
				certLevel = PDFCertificationLevel.fromString(certificationLevel);
			}
			// The default is written back into the field, so the resolved value stays on this
			// instance until the next handleInput call or CLI assignment replaces it.
			if(StringUtils.isBlank(algorithm)){
				algorithm = defaultSignatureAlgorithm;
			}
		} catch (Exception e) {
			// Any failure in the block above maps to INVALID_ARGUMENTS: an unreadable certificate
			// file, a bad certificate, or an appearance or level that cannot be built. The input
			// must be closed here because this return skips the later finally.
			logger.error("An error occurred while accessing the signature preparation arguments.", e);
			IOUtils.closeQuietly(input);
			return new ActionResponse(new SdkException(SdkError.INVALID_ARGUMENTS));
		} finally {
			IOUtils.closeQuietly(certInput);
		}
		try {
			// cert and certLevel are always set at this point, while reason and appearance may be
			// null.
			ExternalSignaturePreparation prep = signatureRoom.startProcess(input, cert, algorithm, reason, certLevel, appearance);
			return new ActionResponse(0, "OK", prep);
		} catch (Exception e) {
			logger.error("An error occurred while preparing the PDF signature.", e);
			return new ActionResponse(SdkException.fromException(e));
		} finally {
			// The input is closed whether preparation succeeds or fails.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(certInput);
		}
	}

	/**
	 * in and certificate are required. algorithm, reason, fieldname and img are optional and
	 * become null when absent, which execute treats as blank. certificationLevel is not read from
	 * the map.
	 */
	@Override
	public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
		in = (String)DaemonUtils.getRequiredProperty(anInput, "in"); 
		certificate = (String)DaemonUtils.getRequiredProperty(anInput, "certificate");
		algorithm = (String)anInput.get("algorithm");
		reason = (String)anInput.get("reason");
		fieldname = (String)anInput.get("fieldname");
		img = (String)anInput.get("img");
		return execute();
	}
}
