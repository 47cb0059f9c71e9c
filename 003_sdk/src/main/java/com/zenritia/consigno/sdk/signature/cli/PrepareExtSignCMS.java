/*
 * Prepares an external CMS signature from an input document and an X.509 certificate file, as
 * either a CLI command or a daemon action. handleInput copies request entries into the same option
 * fields the CLI fills and then calls execute, so both entry points share one validation and
 * execution path. execute opens the input, parses the certificate and asks the CMSSignatureRoom to
 * start the process. It returns the resulting preparation object in an OK response, or an error
 * response if any step fails.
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
import com.zenritia.consigno.sdk.signature.cms.CMSSignatureRoom;
import com.zenritia.consigno.sdk.signature.pdf.ExternalSignaturePreparation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "prepareextsigncms", args = false, desc = "Prepares an external CMS signature.")
@Daemon(uri = "consigno-signature", action = "prepareExtSignCMS", exchangeType=Map.class)
public class PrepareExtSignCMS implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {

	private final static Logger logger = LoggerFactory.getLogger(PrepareExtSignCMS.class);

	/**
	 * Injected once through the constructor, while in, certificate and algorithm are per-request
	 * values written before execute reads them.
	 */
	private final CMSSignatureRoom signatureRoom;

	@CLIOption(name = "in", required = true)
	private String in;
	@CLIOption(name = "certificate", required = true)
	private String certificate;
	/**
	 * Optional: when blank, the two-argument startProcess is called and the room picks the
	 * algorithm.
	 */
	@CLIOption(name = "algorithm")
	private String algorithm;
	
	@Autowired
	public PrepareExtSignCMS(CMSSignatureRoom aSignatureRoom) {
		signatureRoom = aSignatureRoom;
	}
	
	@Override
	public ActionResponse execute() {
		InputStream input = null; 
		InputStream certInput = null;
		X509Certificate cert = null;
		try {
			// Any failure here is reported as FILE_NOT_FOUND_EXCEPTION whatever its cause, and
			// nothing is open yet that would need closing.
			input = CLIUtils.getInputStream(in);
		} catch (Exception e) {
			logger.error("An error occurred while reading the input file.", e);
			return new ActionResponse(new SdkException(SdkError.FILE_NOT_FOUND_EXCEPTION));
		}
		try {
			// The certificate path is opened as a plain file, unlike in, which goes through
			// CLIUtils.
			certInput = new FileInputStream(new File(certificate));
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)certFactory.generateCertificate(certInput);
		} catch (Exception e) {
			logger.error("An error occurred while accessing the signature preparation arguments.", e);
			// This early return skips the later finally, so the input opened above must be closed
			// here; the certificate stream is closed by the finally below in both outcomes.
			IOUtils.closeQuietly(input);
			return new ActionResponse(new SdkException(SdkError.INVALID_ARGUMENTS));
		} finally {
			IOUtils.closeQuietly(certInput);
		}
		try {
			ExternalSignaturePreparation prep = null;
			// isBlank treats null, empty and whitespace-only values alike, so an algorithm of " "
			// also takes the default branch.
			if(StringUtils.isBlank(algorithm)){
				prep = signatureRoom.startProcess(input, cert);
			} else {
				prep = signatureRoom.startProcess(input, cert, algorithm);
			}
			return new ActionResponse(0, "OK", prep);
		} catch (Exception e) {
			logger.error("An error occurred while preparing the CMS signature.", e);
			// Whatever the room throws is converted by SdkException.fromException, and the finally
			// closes the input whether or not preparation succeeded.
			return new ActionResponse(SdkException.fromException(e));
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
	
	/**
	 * in and certificate must be present in the map. A missing algorithm sets the field to null,
	 * which execute treats as blank. Each value is cast to String, so a non-string entry fails
	 * before execute runs.
	 */
	@Override
	public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
		in = (String)DaemonUtils.getRequiredProperty(anInput, "in"); 
		certificate = (String)DaemonUtils.getRequiredProperty(anInput, "certificate");
		algorithm = (String)anInput.get("algorithm");
		return execute();
	}
}
