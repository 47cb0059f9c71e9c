/*
 * Builds a PdfSignatureResult for a PDF by validating each signed field and giving each signature
 * a PAdES level. Document facts such as certification level, revision count and signed field names
 * are read first. The catalog's DSS dictionary is then parsed once and shared by every field. When
 * it is present, each field is first validated against the embedded data and validated again if
 * the embedded revocation chain does not reach an anchor. A valid document timestamp promotes
 * earlier LT results to LTA, and every field not already at LT gets T, B or None.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.SignatureTimestamp;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.signature.CertificateStatus;
import com.zenritia.consigno.api.signature.PAdESLevel;
import com.zenritia.consigno.api.signature.PdfLtvDss;
import com.zenritia.consigno.api.signature.SignatureResultBuilder;
import com.zenritia.consigno.api.signature.SingleSignatureResultBuilder;
import com.zenritia.consigno.api.utils.CertificateUtils;
import com.zenritia.consigno.api.utils.SignatureUtils;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfSignatureResultBuilder extends SignatureResultBuilder {

    private final static Logger logger = LoggerFactory.getLogger(PdfSignatureResultBuilder.class.getName());

    /**
     * Passes a null validation date on; what null means is left to SingleSignatureResultBuilder.
     */
    public PdfSignatureResult build(PdfFile aPdfFile) {
        return build(aPdfFile, null);
    }

    /**
     * Verify if document is LTV conforming then chain of certificates regarding revocation status is OK
     * Once finished, if trusted anchor reached, return TRUE else FALSE
     *
     * @param certStatus certificate status
     * @return boolean
     */
    private boolean verifyEmbeddedRevocationChain(CertificateStatus certStatus) {
        // A null status is rejected outright rather than read as a failed link.
        if (certStatus == null)
            throw new IllegalArgumentException();
        X509Certificate cert = certStatus.getCertificate();
        // A root or self-signed certificate ends the walk with success, which is what stops the
        // recursion at the top of the chain.
        if (CertificateUtils.isRootCertificate(cert) ||
                CertificateUtils.isSelfSigned(cert))
            return true;

        RevocationInfo revocationInfo = certStatus.getRevocationInfo();
        // Every non-anchor link needs revocation info that came from the EMBEDDED source and has a
        // SUCCESS result; any other source or result returns false. Example: signer and
        // intermediate both EMBEDDED/SUCCESS followed by a root gives true, but if the
        // intermediate's info has another source the result is false.
        if (revocationInfo != null && RevocationInfo.Source.EMBEDDED.equals(revocationInfo.getSource()) && ValidationResult.SUCCESS.equals(revocationInfo.getValidationResult())) {
            CertificateStatus issuerStatus = certStatus.getIssuerStatus();
            //If the issuer certificate was not retrieved, verification will fail
            if (issuerStatus == null)
                return false;

            // Repeats the same test one level up the chain.
            return verifyEmbeddedRevocationChain(issuerStatus);
        }
        return false;
    }

    public PdfSignatureResult build(PdfFile aPdfFile, Date aValidationDate) {
        PdfSignatureResult result = new PdfSignatureResult();
        result.setCertificationLevel(SignatureUtils.getCertificationLevel(aPdfFile.getCertificationLevel()));
        result.setTotalRevisions(aPdfFile.getAcroFields().getTotalRevisions());
        result.setSignedFieldsNames(aPdfFile.getSignedFieldsNames());

        // Stays empty when the catalog has no DSS or when the DSS fails to parse; in both cases
        // each field takes the non-DSS path below.
        Optional<PdfLtvDss> ltvDss = Optional.empty();
        PdfDictionary dssDict = aPdfFile.getPdfReader().getCatalog().getAsDict(PdfName.DSS);
        if (dssDict != null) {
            try {
                ltvDss = Optional.of(new PdfLtvDss(dssDict));
                result.setHasDSS(true);
            } catch (Exception ignored) {
                // The parse failure is only logged, and setHasDSS(true) is skipped.
                logger.warn("An exception during instantiating PdfLtvDss.class from DSS dictionary for the pdf file");
            }
        }

        for (String signedFieldName : result.getSignedFieldsNames()) {
            PdfSignatureInfo pdfSignatureInfo = null;
            PdfSingleSignatureResult sr = null;

            PdfDictionary signatureDict = aPdfFile.getAcroFields().getSignatureDictionary(signedFieldName);
            // Becomes true only when LT is set below, and that is what skips the T/B/None step.
            boolean levelAlreadyAssigned = false;

            /* Set LT and LTA if the DSS dictionary has been recovered */
            if (ltvDss.isPresent()) {
                pdfSignatureInfo = new PdfSignatureInfo(aPdfFile, signedFieldName, ltvDss.get());
                // The first pass passes true as a third argument; the fallback below uses the
                // two-argument overload.
                sr = new SingleSignatureResultBuilder().build(pdfSignatureInfo, aValidationDate, true);

                // When the embedded chain does not reach an anchor, the first result is thrown
                // away and rebuilt. LT is then not assigned, so the field drops to T, B or None.
                if (!verifyEmbeddedRevocationChain(sr.getSignerStatus())) {
                    // Embedded revocation chain incomplete, revalidate
                    sr = new SingleSignatureResultBuilder().build(pdfSignatureInfo, aValidationDate);
                } else if (sr.getSignerStatus() != null
                        && sr.getSignerStatus().getRevocationInfo() != null
                        && sr.getSignerStatus().getRevocationInfo().isDssOrigin())
                {
                    // LT also needs a signature timestamp that is both signed and valid, besides
                    // revocation info of DSS origin.
                    SignatureTimestamp ts = sr.getSignatureTimestamp();
                    if (ts != null && ts.isValid() && ts.isSigned()) {
                        sr.setPAdESLevel(PAdESLevel.LT);
                        levelAlreadyAssigned = true;
                    }
                }

                PdfName type = signatureDict != null ? signatureDict.getAsName(PdfName.TYPE) : null;
                // A document timestamp is recognised by the signature dictionary's /Type; a
                // missing dictionary gives a null type and never matches.
                if (new PdfName("DocTimeStamp").equals(type)) {
                    sr.setDocTimestampType(true);
                    SignatureTimestamp docTimestamp = sr.getSignatureTimestamp();
                    if (docTimestamp != null && docTimestamp.isValid()) {
                        // Holds only results for fields handled earlier in this loop, so a
                        // document timestamp upgrades only signatures that come before it in
                        // signed-field-name order.
                        List<PdfSingleSignatureResult> prevResults = result.getPdfSingleSignatureResults();
                        if (prevResults != null) {
                            result.getPdfSingleSignatureResults().stream()
                                    .filter(pssr -> PAdESLevel.LT.equals(pssr.getPAdESLevel()))
                                    .filter(pssr -> {
                                        SignatureTimestamp signatureTimestamp = pssr.getSignatureTimestamp();
                                        // A prior LT result is promoted when its timestamp date is
                                        // at or before the document timestamp date. Example: a
                                        // signature stamped 10:00 with a document timestamp at
                                        // 10:05 becomes LTA, while one stamped 10:06 stays LT.
                                        return signatureTimestamp.getDate().before(docTimestamp.getDate())
                                                || signatureTimestamp.getDate().equals(docTimestamp.getDate());
                                    })
                                    .forEach(pssr -> pssr.setPAdESLevel(PAdESLevel.LTA));
                        }
                    }
                }
            }

            if (!levelAlreadyAssigned) {
                // With a DSS, sr already holds the first-pass or rebuilt result from above and is
                // reused here; without one it is built only here.
                if (!ltvDss.isPresent()) {
                    pdfSignatureInfo = new PdfSignatureInfo(aPdfFile, signedFieldName);
                    sr = new SingleSignatureResultBuilder().build(pdfSignatureInfo, aValidationDate);
                }

                /* Set T if signature has timestamp */
                SignatureTimestamp ts = sr.getSignatureTimestamp();
                // A signed, valid timestamp gives T before the sub-filter is looked at, so T takes
                // precedence over B.
                if (ts != null && ts.isSigned() && ts.isValid()) {
                    sr.setPAdESLevel(PAdESLevel.T);
                } else {
                    /* Set B if the signature uses the ETSI.CAdES.detached sub-filter */
                    PdfName subFilter = signatureDict != null ? signatureDict.getAsName(PdfName.SUBFILTER) : null;
                    // Any other sub-filter, or a missing signature dictionary, gives None.
                    if (new PdfName("ETSI.CAdES.detached").equals(subFilter)) {
                        sr.setPAdESLevel(PAdESLevel.B);
                    } else {
                        sr.setPAdESLevel(PAdESLevel.None);
                    }
                }
            }
            result.add(sr);
        }
        return result;
    }
}
