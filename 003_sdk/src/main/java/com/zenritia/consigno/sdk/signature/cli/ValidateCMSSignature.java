/*
 * Validates a CMS signature over an input document and reports the SignatureResult, run as the
 * validatecms command or the validateCMS daemon action. execute parses an optional ISO 8601
 * validation date, then opens the input and zero or more signature files. It loads optional trust
 * anchor certificates from a semicolon-separated list of paths and configures the injected
 * CMSSignature with the streams and the anchors. It then calls validate with the custom rules and
 * the date. A signature or trust-anchor file that cannot be read is logged and skipped without
 * failing the call, and the input and signature streams are closed at the end.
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
import com.zenritia.consigno.sdk.signature.CMSSignature;
import com.zenritia.consigno.sdk.signature.SignatureResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CLI(name = "validatecms", args = false, desc = "Validates a CMS signature.")
@Daemon(uri = "consigno-signature", action = "validateCMS", exchangeType = Map.class)
public class ValidateCMSSignature implements ICLIExecutable, IDaemonExecutable<Map<?, ?>> {

    private static final Logger logger = LoggerFactory.getLogger(ValidateCMSSignature.class);

    @Autowired
    CMSSignature cmsSignature;

    @CLIOption(name = "in", required = true)
    String in;

    /**
     * Takes several signature file paths; when null or empty, an empty list of streams is passed.
     */
    @CLIOption(name = "sig", multiValues = true)
    String[] sig;

    /**
     * A semicolon-separated list of certificate file paths, such as "root.cer;sub.cer".
     */
    @CLIOption(name = "trustanchors")
    String trustAnchors;

    @CLIOption(name = "customrules")
    String customRules;

    /**
     * Only null skips parsing, so even an empty string reaches convertISO8601. An unparsable value
     * returns INVALID_DATE_FORMAT before any file is opened.
     */
    @CLIOption(name = "date")
    String date;

    /**
     * On success, returns code 0, "OK" and the SignatureResult. Any other failure is wrapped with
     * SdkException.fromException.
     */
    public ActionResponse execute() {
        InputStream input = null;
        List<InputStream> sigInput = null;
        Date aValidationDate = null;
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

            // Init signatures files input streams
            sigInput = getSignatureFilesInputStreams();

            // Configure signature
            cmsSignature.configure(input, sigInput);

            Set<TrustAnchor> trustAnchorsSet = getTrustAnchors();
            cmsSignature.configure(trustAnchorsSet);

            // Validate signature
            SignatureResult r = cmsSignature.validate(customRules, aValidationDate);

            return new ActionResponse(0, "OK", r);

        } catch (Exception e) {
            logger.error("Error occured while validating CMS signature.", e);
            return new ActionResponse(SdkException.fromException(e));
        } finally {
            IOUtils.closeQuietly(input);
            // Each signature stream is closed; the empty list returned when sig is null or empty
            // skips the loop.
            if (sigInput != null && !sigInput.isEmpty()) {
                for (InputStream is : sigInput) {
                    IOUtils.closeQuietly(is);
                }
            }
        }
    }

    @Override
    public ActionResponse handleInput(Map<?, ?> anInput) throws SdkException {
        in = (String) DaemonUtils.getRequiredProperty(anInput, "in");
        sig = (String[]) DaemonUtils.getProperty(anInput, "sig");
        customRules = (String) anInput.get("customrules");
        date = (String) anInput.get("date");
        trustAnchors = (String) anInput.get("trustanchors");
        return execute();
    }

    /**
     * Opens a FileInputStream for each non-blank path in sig. For example, {"a.p7s", " ",
     * "missing.p7s"} yields one stream when missing.p7s does not exist: the blank entry is
     * skipped, and the missing file is logged and dropped. The caller closes the returned streams.
     */
    private List<InputStream> getSignatureFilesInputStreams() {
        if (sig == null || sig.length == 0) {
            return Collections.emptyList();
        }

        List<InputStream> streams = new ArrayList<>(sig.length);

        for (String path : sig) {
            if (!path.trim().isEmpty()) {
                try {
                    streams.add(new FileInputStream(new File(path)));
                } catch (FileNotFoundException e) {
                    logger.error("Error occured while reading CMS signature file provided: " + path + ". File ignored.", e);
                }
            }
        }

        return streams;
    }

    /**
     * Parses each non-blank entry of trustAnchors as an X.509 certificate and wraps it in a
     * TrustAnchor with no name constraints. For example, "a.cer;;b.cer" splits into three entries,
     * and the empty middle one is skipped. A file that fails to read or parse is logged and left
     * out, so the set can hold fewer anchors than the list has paths.
     */
    private Set<TrustAnchor> getTrustAnchors() {
        if (trustAnchors == null || trustAnchors.trim().isEmpty()) {
            return Collections.emptySet();
        }

        String[] paths = trustAnchors.split(";");

        Set<TrustAnchor> set = new HashSet<>();

        for (String path : paths) {
            if (!path.trim().isEmpty()) {
                try {
                    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new FileInputStream(new File(path)));
                    set.add(new TrustAnchor(cert, null));
                } catch (Exception e) {
                    logger.error("Error occured while reading trust anchor file provided: " + path + ". File ignored.", e);
                }
            }
        }

        return set;
    }

}
