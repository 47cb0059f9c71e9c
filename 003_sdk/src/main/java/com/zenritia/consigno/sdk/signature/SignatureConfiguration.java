/*
 * Spring configuration for the signature module. It loads the module's properties file, pushes the
 * configured evaluation validity into the static Validity setting once the bean is initialized,
 * and declares the command and service beans. Every bean is prototype scoped, so each lookup
 * builds a new object. The named beans can be looked up by their lowercase names, and the unnamed
 * ones by type, as SignatureComponent does. Parameters of bean methods are resolved from the
 * context at each lookup, so a PDFSignatureRoom, CMSSignatureRoom or DeviceFactoryRegistry bean
 * must exist when the beans needing them are requested.
 */
package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.sdk.core.devices.DeviceFactoryRegistry;
import com.zenritia.consigno.sdk.signature.cli.ApplyTimestamp;
import com.zenritia.consigno.sdk.signature.cli.ExtractCMSData;
import com.zenritia.consigno.sdk.signature.cli.FinalizeExtSignCMS;
import com.zenritia.consigno.sdk.signature.cli.FinalizeExtSignPDF;
import com.zenritia.consigno.sdk.signature.cli.PrepareExtSignCMS;
import com.zenritia.consigno.sdk.signature.cli.PrepareExtSignPDF;
import com.zenritia.consigno.sdk.signature.cli.Sign;
import com.zenritia.consigno.sdk.signature.cli.SignCMSDetached;
import com.zenritia.consigno.sdk.signature.cli.SignCMSEnveloped;
import com.zenritia.consigno.sdk.signature.cli.SignPDF;
import com.zenritia.consigno.sdk.signature.cli.UpgradeLTV;
import com.zenritia.consigno.sdk.signature.cli.ValidateCMSSignature;
import com.zenritia.consigno.sdk.signature.cli.ValidatePdfSignature;
import com.zenritia.consigno.sdk.signature.cms.CMSSignatureRoom;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignature;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignatureRoom;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;

@Configuration
@PropertySource("classpath:consigno-sdk-signature.properties")
public class SignatureConfiguration {

    /**
     * Falls back to EVALUATION_PURPOSE when the property is set neither in the properties file nor
     * elsewhere in the environment.
     */
    @Value("${certificate.evaluation.validity:EVALUATION_PURPOSE}")
    private String evaluationCertificateValidity;

    /**
     * Runs after field injection, so the value is present. The text must be a name
     * Validity.valueOf accepts, or creation of this bean fails with the exception it throws. The
     * setter is static, so the choice applies to the whole JVM, not just this context.
     */
    @PostConstruct
    public void init() {
        // explicitly set the Evaluation validity set via configuration.
        Validity.setEvaluationValidity(Validity.valueOf(evaluationCertificateValidity));
    }

    /**
     * With prototype scope, Spring calls this method on every lookup and hands over a new command,
     * so no command object carries state from one run to the next.
     */
    @Bean(name = "signpdf")
    @Scope("prototype")
    public SignPDF signPDF() {
        return new SignPDF();
    }

    @Bean(name = "validatepdf")
    @Scope("prototype")
    public ValidatePdfSignature validatePdfSignature() {
        return new ValidatePdfSignature();
    }

    /**
     * Unnamed, so it is found by type; SignatureComponent.createPDFSignature depends on this being
     * the only PDFSignature bean.
     */
    @Bean
    @Scope("prototype")
    public PDFSignature pdfSignature() {
        return new PDFSignature();
    }

    @Bean(name = "validatecms")
    @Scope("prototype")
    public ValidateCMSSignature validateCMSSignature() {
        return new ValidateCMSSignature();
    }

    @Bean(name = "extractcmsdata")
    @Scope("prototype")
    public ExtractCMSData extractCMSData() {
        return new ExtractCMSData();
    }

    @Bean
    @Scope("prototype")
    public CMSSignature cmsSignature() {
        return new CMSSignature();
    }

    @Bean(name = "signcmsdetached")
    @Scope("prototype")
    public SignCMSDetached signCMSDetached() {
        return new SignCMSDetached();
    }

    @Bean(name = "signcmsenveloped")
    @Scope("prototype")
    public SignCMSEnveloped signCMSEnveloped() {
        return new SignCMSEnveloped();
    }

    @Bean
    @Scope("prototype")
    public RawSignature rawSignature() {
        return new RawSignature();
    }

    /**
     * The signature room is resolved by type on each lookup. The finalize bean takes the same
     * type, so whether prepare and finalize share one room depends on that bean's scope.
     */
    @Bean(name = "prepareextsignpdf")
    @Scope("prototype")
    public PrepareExtSignPDF prepareExtSignPDF(PDFSignatureRoom aSignatureRoom) {
        return new PrepareExtSignPDF(aSignatureRoom);
    }

    /**
     * Spring supplies a new RawSignature from the prototype rawSignature bean above; the device
     * registry comes from elsewhere in the context.
     */
    @Bean(name = "sign")
    @Scope("prototype")
    public Sign sign(DeviceFactoryRegistry aDeviceFactoryRegistry, RawSignature aRawSignature) {
        return new Sign(aDeviceFactoryRegistry, aRawSignature);
    }

    @Bean(name = "finalizeextsignpdf")
    @Scope("prototype")
    public FinalizeExtSignPDF finalizeExtSignPDF(PDFSignatureRoom aSignatureRoom) {
        return new FinalizeExtSignPDF(aSignatureRoom);
    }

    /**
     * Same pattern as the PDF pair: prepare and finalize both receive a CMSSignatureRoom from the
     * context.
     */
    @Bean(name = "prepareextsigncms")
    @Scope("prototype")
    public PrepareExtSignCMS prepareExtSignCMS(CMSSignatureRoom aSignatureRoom) {
        return new PrepareExtSignCMS(aSignatureRoom);
    }

    @Bean(name = "finalizeextsigncms")
    @Scope("prototype")
    public FinalizeExtSignCMS finalizeExtSignCMS(CMSSignatureRoom aSignatureRoom) {
        return new FinalizeExtSignCMS(aSignatureRoom);
    }

    @Bean(name = "upgradeltv")
    @Scope("prototype")
    public UpgradeLTV upgradeLTV() {
        return new UpgradeLTV();
    }

    @Bean(name = "applytimestamp")
    @Scope("prototype")
    public ApplyTimestamp applyTimestamp() {
        return new ApplyTimestamp();
    }
}
