/*
 * Timestamps a PDF as a command run from either the command line or the daemon. The input is read
 * via CLIUtils and passed, together with a temporary output file and the timestamp endpoint, to
 * PDFSignature. The work file is published to the output location only after timestamp() succeeds
 * and both streams are closed. Failures at either stage are logged and returned as an
 * ActionResponse carrying an SdkException instead of being thrown.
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
import com.zenritia.consigno.sdk.signature.pdf.PDFSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "applytimestamp", args = false, desc = "Applies a timestamp.")
@Daemon(uri = "consigno-pdf", action = "applyTimestamp", exchangeType = Map.class)
public class ApplyTimestamp implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {
    private static final Logger LOG = LoggerFactory.getLogger(ApplyTimestamp.class);

    @Autowired
    PDFSignature pdfSignature;

    /**
     * These fields are filled either by CLI option parsing or by handleInput, and execute reads
     * them, so they must be set before it runs.
     */
    @CLIOption(name = "in", required = true)
    String in;

    @CLIOption(name = "out", required = true)
    String out;

    @CLIOption(name = "tsaendpoint", required = true)
    String tsaUrl;

    public ActionResponse execute() {
        InputStream is = null;
        OutputStream os = null;
        File tmpFile = null;
        try {
            // Writing to a temp file first means a failed timestamp never leaves a partial
            // document at the output location. deleteOnExit is a fallback in case the explicit
            // deletes are skipped.
            tmpFile = File.createTempFile("csa_tmp_output_" + getClass().getName(), ".pdf");
            tmpFile.deleteOnExit();
            is = CLIUtils.getInputStream(this.in);
            os = new FileOutputStream(tmpFile);
            // configure must come before timestamp(), which works on the streams given here.
            this.pdfSignature.configure(is, os, this.tsaUrl);
            this.pdfSignature.timestamp();
        } catch (Exception e) {
            LOG.error("Error occured while timestamping PDF.", e);
            // If createTempFile itself threw, tmpFile is still null and deleteQuietly does
            // nothing.
            FileUtils.deleteQuietly(tmpFile);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            // Closing before publishing ensures every byte written is in the work file when it is
            // copied.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

        try {
            CLIUtils.publishResponse(tmpFile, this.out);
        } catch (Exception e) {
            LOG.error("Error occured while copying work file to output " + this.out, e);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            // The work file is removed whether or not publishing succeeded.
            FileUtils.deleteQuietly(tmpFile);
        }

        return new ActionResponse(0, "OK");
    }

    @Override
    public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
        this.in = (String) DaemonUtils.getRequiredProperty(anInput, "in");
        this.out = (String) DaemonUtils.getRequiredProperty(anInput, "out");
        // The daemon key is camel-cased as tsaEndpoint, while the CLI option is tsaendpoint.
        this.tsaUrl = (String) DaemonUtils.getRequiredProperty(anInput, "tsaEndpoint");
        return this.execute();
    }
}
