/*
 * Hands out signing objects to callers. The PDF, CMS and raw signature services come from the
 * Spring context it is given, while the long-term-validation handlers are built directly around a
 * PDF source and an output stream. The @SDKComponent annotation refers to SignatureConfiguration,
 * whose prototype beans these methods look up. The @CLIOptions list declares the command-line
 * options for signing, with per-option flags for multiple or optional values. The context field is
 * the only shared state. It must be injected through setApplicationContext before any of the three
 * bean-backed factory methods is called, or they fail with a NullPointerException.
 */
package com.zenritia.consigno.sdk.signature;

import com.lowagie.text.pdf.TSAClientBouncyCastle;
import com.zenritia.consigno.api.signature.LtvTimestampHandler;
import com.zenritia.consigno.api.signature.LtvVerificationInfoHandler;
import com.zenritia.consigno.sdk.core.SDKComponent;
import com.zenritia.consigno.sdk.core.cli.CLIOption;
import com.zenritia.consigno.sdk.core.cli.CLIOptions;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignature;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@SDKComponent(SignatureConfiguration.class)
@CLIOptions({
    @CLIOption(name = "processid", args = true, desc = "Sets the process id used to retrieve the external signature process."),

    @CLIOption(name = "certificate", args = true, desc = "Sets the certificate used for the external signature."),

    @CLIOption(name = "algorithm", args = true, desc = "Sets the signature algorithm to be used for the digest calculation."),
    
    @CLIOption(name = "encapsulate", args = true, desc = "Determine if we do envelopped or detached cms signature"),

    @CLIOption(name = "reason", args = true, desc = "Sets the reason metadata of the signature."),

    @CLIOption(name = "customtext", args = true, desc = "Sets the text used with the signature appearance."),
    
    @CLIOption(name = "valigntext", args = true, desc = "Vertical alignement of the signature in the zone (TOP, MIDDLE, BOTTOM)", optionalArg = true),
    
    @CLIOption(name = "haligntext", args = true, desc = "Horizontal alignement of the signature in the zone (LEFT, CENTER, RIGHT)", optionalArg = true),

    @CLIOption(name = "img", args = true, desc = "Sets the image as a signature appearance."),

    @CLIOption(name = "fieldname", args = true, desc = "Sets the zone name."),
    
    @CLIOption(name = "certificationlevel", args = true, desc = "Certification level to apply"),

    @CLIOption(name = "trxid", args = true, desc = "Transaction id provided by the caller."),

    @CLIOption(name = "customrules", args = true, desc = "Custom Rules Set Expression."),

    @CLIOption(name = "sig", args = true, multiValues = true, desc = "Paths of external CMS signatures. If omitted, the signatures must be encapsulated in the original document."),

    @CLIOption(name = "trustanchors", args = true, desc = "Trust Anchors."),

    @CLIOption(name = "tsaendpoint", args = true, desc = "Sets the timestamp authority endpoint URL"),
    
    @CLIOption(name = "pades", args = true, desc = "Embeds revocation information into Document Security Store (DSS)"),
    
    @CLIOption(name = "embedrevocationinfo", args = true, desc = "Embeds revocation information into the signature")

})
public class SignatureComponent implements ApplicationContextAware {

    // Set once by Spring through the ApplicationContextAware callback and null until then.
    private ApplicationContext context;

    // Looks the bean up by type. Because SignatureConfiguration declares it with prototype scope,
    // each call returns a new PDFSignature, so callers never share one instance. Spring throws if
    // no bean, or more than one, matches the type.
    public PDFSignature createPDFSignature() {
        return context.getBean(PDFSignature.class);
    }

    // Same lookup by type as createPDFSignature, yielding a fresh CMSSignature per call.
    public CMSSignature createCMSSignature() {
        return context.getBean(CMSSignature.class);
    }

    // Same lookup for RawSignature; the Sign command bean gets its own RawSignature through the
    // configuration instead of this method.
    public RawSignature createRawSignature() {
        return context.getBean(RawSignature.class);
    }

    // Wraps the file and the output in a new handler on every call; nothing is cached here.
    public LtvVerificationInfoHandler createLtvVerificationInfoHandler(File aPdfFile, OutputStream anOutput) throws Exception {
        return new LtvVerificationInfoHandler(aPdfFile, anOutput);
    }

    // Stream variant of the factory above; anInput is handed to the handler as is.
    public LtvVerificationInfoHandler createLtvVerificationInfoHandler(InputStream anInput, OutputStream anOutput) throws Exception {
        return new LtvVerificationInfoHandler(anInput, anOutput);
    }

    public LtvTimestampHandler createLtvTimestampHandler(File aPdfFile, OutputStream anOutput, String aTsaUrl) throws Exception {
        // Builds a timestamp client for the given authority URL with no user name or password and
        // 8192 as the library's estimated token size in bytes. A new client is made for each
        // handler.
        TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(aTsaUrl, null, null, 8192);
        return new LtvTimestampHandler(aPdfFile, anOutput, tsaClient);
    }

    // Same client setup as the file variant; keep the two in step if the timestamp settings
    // change.
    public LtvTimestampHandler createLtvTimestampHandler(InputStream anInput, OutputStream anOutput, String aTsaUrl) throws Exception {
        TSAClientBouncyCastle tsaClient = new TSAClientBouncyCastle(aTsaUrl, null, null, 8192);
        return new LtvTimestampHandler(anInput, anOutput, tsaClient);
    }

    // Called by Spring after bean creation; the stored context backs every create method that
    // looks up a bean.
    @Override
    public void setApplicationContext(ApplicationContext anApplicationContext) throws BeansException {
        this.context = anApplicationContext;
    }

}
