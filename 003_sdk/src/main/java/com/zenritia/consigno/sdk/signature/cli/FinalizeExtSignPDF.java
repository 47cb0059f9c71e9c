/*
 * Completes an external PDF signature as a CLI or daemon command. The in option holds the
 * Base64-encoded signature value, which is decoded and passed with the process id and an in-memory
 * buffer to PDFSignatureRoom.endProcess. The buffer is published to the output only after that
 * call succeeds. Decode errors map to INVALID_ARGUMENTS and other failures to
 * SdkException.fromException, both returned inside an ActionResponse.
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
import com.zenritia.consigno.sdk.signature.pdf.PDFSignatureRoom;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "finalizeextsignpdf", args = false, desc = "Finalizes an external PDF signature.")
@Daemon(uri = "consigno-signature", action = "finalizeExtSignPDF", exchangeType = Map.class)
public class FinalizeExtSignPDF implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {
	private static final Logger logger = LoggerFactory.getLogger(FinalizeExtSignPDF.class);

	/**
	 * Constructor-injected and final, so every execute call uses the same room.
	 */
	private final PDFSignatureRoom signatureRoom;

	@CLIOption(name = "processid", required = true)
	private String processId;

	@CLIOption(name = "in", required = true)
	private String signature;

	@CLIOption(name = "out", required = true)
	private String out;

	@Autowired
	public FinalizeExtSignPDF(final PDFSignatureRoom aSignatureRoom) {
		this.signatureRoom = aSignatureRoom;
	}

	public ActionResponse execute() {
		byte[] rawSignature = null;
		try {
			// The decoded bytes are the signature value handed to endProcess; an exception here is
			// reported as invalid arguments.
			rawSignature = Base64.decodeBase64(this.signature);
		} catch (Exception e) {
			logger.error("An error occurred while accessing the signature finalization arguments.", e);
			return new ActionResponse(new SdkException(SdkError.INVALID_ARGUMENTS));
		}

		try {
			// The result is held in memory, so a failure in endProcess leaves the output location
			// untouched.
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			this.signatureRoom.endProcess(this.processId, rawSignature, output);

			CLIUtils.publishResponse(output.toByteArray(), this.out);

			return new ActionResponse(0, "OK");
		} catch (Exception e) {
			logger.error("An error occurred while signing prepared signature.", e);
			return new ActionResponse(SdkException.fromException(e));
		}
	}

	@Override
	public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
		// Fills the same fields as the CLI options before running execute; only the process id key
		// is camel-cased here.
		this.processId = (String) DaemonUtils.getRequiredProperty(anInput, "processId");
		this.signature = (String) DaemonUtils.getRequiredProperty(anInput, "in");
		this.out = (String) DaemonUtils.getRequiredProperty(anInput, "out");
		return this.execute();
	}
}
