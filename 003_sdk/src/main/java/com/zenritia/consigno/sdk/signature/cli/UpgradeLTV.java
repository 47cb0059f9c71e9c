/*
 * Upgrades a PDF through PDFSignature.upgradeLTV using a TSA endpoint, run as the upgradeltv
 * command or the upgradeLTV daemon action. The input, output and TSA URL come from annotated
 * fields or, through handleInput, from a map. execute configures the injected PDFSignature with
 * the input stream, an output stream on a temporary file and the URL, then calls upgradeLTV. The
 * temporary file is then published to the requested output and deleted.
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

@CLI(name = "upgradeltv", args = false,
        desc = "Timestamps a PDF followed by collecting actual revocation information and adding it to DSS")
@Daemon(uri = "consigno-pdf", action = "upgradeLTV", exchangeType = Map.class)
public class UpgradeLTV implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {

    private static final Logger LOG = LoggerFactory.getLogger(UpgradeLTV.class);

    @Autowired
    PDFSignature pdfSignature;

    @CLIOption(name = "in", required = true)
    String in;

    @CLIOption(name = "out", required = true)
    String out;

    /**
     * This is required. The daemon supplies it under the camel-case key tsaEndpoint, while the
     * command line uses tsaendpoint.
     */
    @CLIOption(name = "tsaendpoint", required = true)
    String tsaUrl;

    /**
     * Returns code 0 with "OK" on success, or an ActionResponse wrapping the SdkException built
     * from any failure.
     */
    public ActionResponse execute() {

        File tmpFile = null;
        InputStream is = null;
        OutputStream os = null;

        try {

            // Init tmp work file that receives the upgraded document.
            tmpFile = File.createTempFile("csa_tmp_output_" + getClass().getName(), ".pdf");
            // If the method returns before the deleteQuietly calls below run, this exit-time
            // cleanup removes the file.
            tmpFile.deleteOnExit();

            //Init input stream
            is = CLIUtils.getInputStream(in);

            //Init output stream
            os = new FileOutputStream(tmpFile);

            //Cofigure pdf signature
            pdfSignature.configure(is, os, tsaUrl);

            // Upgrade document to LTV
            pdfSignature.upgradeLTV();

        } catch (Exception e) {
            LOG.error("An error occured while upgrading to ltv.", e);
            // The failed temp file is removed now; both streams are closed by the finally block.
            FileUtils.deleteQuietly(tmpFile);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            // Closing os here makes the temp file complete before publishResponse copies it.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

        // Copy result file to CLI output
        try {
            // tmpFile is deleted in finally whether the copy succeeds or fails.
            CLIUtils.publishResponse(tmpFile, out);
        } catch (Exception e) {
            LOG.error("An error occured while copying work file to output " + out, e);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            // Delete temp file
            FileUtils.deleteQuietly(tmpFile);
        }

        return new ActionResponse(0, "OK");
    }

    @Override
    public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
        in = (String) DaemonUtils.getRequiredProperty(anInput, "in");
        out = (String) DaemonUtils.getRequiredProperty(anInput, "out");
        tsaUrl = (String) DaemonUtils.getRequiredProperty(anInput, "tsaEndpoint");
        return execute();
    }

}
