/*
 * Validates the signatures in a PDF and returns the SignatureResult, run as the validatepdf
 * command or the validatePDF daemon action. An optional ISO 8601 date is parsed first. The
 * injected PDFSignature is then configured with the input stream, and validate is called with the
 * custom rules and that date.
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
import com.zenritia.consigno.sdk.core.utils.DateUtils;
import com.zenritia.consigno.sdk.signature.SignatureResult;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignature;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "validatepdf", args = false, desc = "Validates a PDF signature.")
@Daemon(uri = "consigno-pdf", action = "validatePDF", exchangeType = Map.class)
public class ValidatePdfSignature implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {

    private static final Logger logger = LoggerFactory.getLogger(ValidatePdfSignature.class);

    @Autowired
    PDFSignature pdfSignature;

    @CLIOption(name = "in", required = true)
    String in;

    /**
     * Passed unchanged to validate, and null when not given.
     */
    @CLIOption(name = "customrules")
    String customRules;

    @CLIOption(name = "date")
    String date;

    public ActionResponse execute() {
        InputStream input = null;
        Date aValidationDate = null;
        // Only null skips conversion; a bad string returns INVALID_DATE_FORMAT before the input is
        // opened.
        if (date != null) {
            try {
                aValidationDate = DateUtils.convertISO8601(date);
            } catch (Exception e) {
                logger.error("An error occurred while converting date string " + date, e);
                return new ActionResponse(new SdkException(SdkError.INVALID_DATE_FORMAT, date));
            }
        }

        try {
            // Init input stream
            input = CLIUtils.getInputStream(in);

            // Configure signature
            pdfSignature.configure(input);

            // Validate signature
            SignatureResult r = pdfSignature.validate(customRules, aValidationDate);

            // On success the response carries the SignatureResult. Any exception instead becomes
            // an ActionResponse through SdkException.fromException.
            return new ActionResponse(0, "OK", r);

        } catch (Exception e) {
            logger.error("Error occured while validating PDF signature.", e);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    @Override
    public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
        in = (String) DaemonUtils.getRequiredProperty(anInput, "in");
        customRules = (String) anInput.get("customrules");
        date = (String) anInput.get("date");
        return execute();
    }
}
