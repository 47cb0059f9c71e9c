/*
 * Extracts the signed content from a CMS structure, as a command available from the command line
 * or the daemon. The input is read via CLIUtils and CMSSignature writes the extracted data into a
 * temporary work file. Once both streams are closed, that file is published to the requested
 * output and then removed. Errors are returned as an ActionResponse holding an SdkException.
 */
package com.zenritia.consigno.sdk.signature.cli;

import com.zenritia.consigno.sdk.core.cli.ActionResponse;
import com.zenritia.consigno.sdk.core.cli.CLI;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.Daemon;
import com.zenritia.consigno.sdk.core.cli.DaemonUtils;
import com.zenritia.consigno.sdk.core.cli.ICLIExecutable;
import com.zenritia.consigno.sdk.core.cli.IDaemonExecutable;
import com.zenritia.consigno.sdk.core.exceptions.SdkException;
import com.zenritia.consigno.sdk.core.utils.CLIUtils;
import com.zenritia.consigno.sdk.signature.CMSSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "extractcmsdata", args = false, desc = "Extracts signed data from CMS enveloped")
@Daemon(uri = "consigno-signature", action = "extractCMSData", exchangeType = Map.class)
public class ExtractCMSData implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {
	private static final Logger LOG = LoggerFactory.getLogger(ExtractCMSData.class);

	/**
	 * execute calls configure and then extractSignedData on this single instance, so the two calls
	 * must stay in that order.
	 */
	@Autowired
	CMSSignature cmsSignature;

	@CLIOption(name = "in", required = true)
	String in;

	@CLIOption(name = "out", required = true)
	String out;

	public ActionResponse execute() {
		InputStream input = null;
		OutputStream output = null;
		File tmp = null;
		// For example, out "report.xml" gives ext "xml" and suffix ".xml", while out "report"
		// gives an empty ext and an empty suffix, so the temp name has no extension.
		String ext = FilenameUtils.getExtension(this.out);
		try {
			// Work file keeps the extension of the requested output
			tmp = File.createTempFile("csa_tmp_output_" + getClass().getName(), StringUtils.isNotBlank(ext) ? "." + ext : "");
			tmp.deleteOnExit();
			input = CLIUtils.getInputStream(this.in);
			output = new FileOutputStream(tmp);

			cmsSignature.configure(input, output);
			this.cmsSignature.extractSignedData();
		} catch (Exception e) {
			// Deleting the work file here ensures a failed extraction is never published. tmp may
			// still be null if creation failed, which deleteQuietly tolerates.
			FileUtils.deleteQuietly(tmp);
			return new ActionResponse(SdkException.fromException(e));
		} finally {
			// Both streams are closed before publishing so the file holds all extracted bytes when
			// it is copied.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}

		try {
			CLIUtils.publishResponse(tmp, this.out);
		} catch (Exception e) {
			LOG.error("Error occurred while copying work file to output " + this.out, e);
			return new ActionResponse(SdkException.fromException(e));
		} finally {
			// Runs on both the success and failure paths of publishing.
			FileUtils.deleteQuietly(tmp);
		}
		return new ActionResponse(0, "OK");
	}

	@Override
	public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
		// Fills the same fields the CLI options would, then runs the shared execute path.
		this.in = (String) DaemonUtils.getRequiredProperty(anInput, "in");
		this.out = (String) DaemonUtils.getRequiredProperty(anInput, "out");
		return this.execute();
	}

}
