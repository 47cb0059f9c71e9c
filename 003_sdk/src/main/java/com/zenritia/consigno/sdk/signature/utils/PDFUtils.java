/*
 * Static helpers for PDF signing with no shared state, callable in any order. They build
 * PDFSignatureAppearance objects whose optional image comes through ImageUtils and turn image
 * bytes into a com.lowagie Image. They also read the PDF/A part and conformance from a document's
 * metadata and map PDFCertificationLevel values to PdfSignatureAppearance certification constants.
 */
package com.zenritia.consigno.sdk.signature.utils;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.zenritia.consigno.api.pdf.PdfaVersion;
import com.zenritia.consigno.sdk.signature.pdf.PDFCertificationLevel;
import com.zenritia.consigno.sdk.signature.pdf.PDFSignatureAppearance;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFUtils {

    private static final Logger logger = LoggerFactory.getLogger(PDFUtils.class);

    public static PDFSignatureAppearance getPDFSignatureAppearance(String fieldName, String customText) throws Exception {
        PDFSignatureAppearance appearance = new PDFSignatureAppearance(fieldName);
        appearance.setCustomText(customText);
        return appearance;
    }

    /**
     * The image string is resolved before the appearance is built, so a blank string gives a null
     * image and an unreadable path throws SdkException out of this method.
     */
    public static PDFSignatureAppearance getPDFSignatureAppearance(String fieldName, String dataUriImage, String customText) throws Exception {
        PDFSignatureAppearance appearance = new PDFSignatureAppearance(fieldName, ImageUtils.getImageFromDataURI(dataUriImage));
        appearance.setCustomText(customText);
        return appearance;
    }

    /**
     * Returns null both for null bytes and for bytes that Image.getInstance cannot parse, so a
     * null result does not tell missing input from corrupt input, and the parse error is only
     * logged at warn level.
     */
    public static Image getSignatureGraphic(byte[] imageBytes) {
        if (imageBytes == null) {
            return null;
        }
        try {
            Image img = Image.getInstance(imageBytes);
            return img;
        }
        catch (Exception e) {
            logger.warn("An error occurred while trying to read the image", e);
            return null;
        }
    }

    public static PdfaVersion getPdfaVersion(PdfReader pdfReader) {
        PdfaVersion pdfaVersion = PdfaVersion.NONE;
        try {
            byte[] metaBytes = pdfReader.getMetadata();
            if (metaBytes == null) {
                return PdfaVersion.NONE;
            }
            // Decoded with the platform default charset before searching for the pdfaid tags.
            String metadata = new String(metaBytes);

            if (StringUtils.isNotBlank(metadata)) {
                String pdfaidPart = "";
                String pdfaidConformance = "";
                // The element form is tried first, then the attribute form. Only one character is
                // kept: in <pdfaid:part>2</pdfaid:part> the tag is 13 characters long, so index+13
                // points at '2'.
                int pdfaidPartIndex = metadata.indexOf("<pdfaid:part>");
                if (pdfaidPartIndex != -1) {
                    pdfaidPart = metadata.substring(pdfaidPartIndex + 13, pdfaidPartIndex + 14);
                }
                else {
                    // In the attribute form pdfaid:part="2", the name and '=' take 12 characters,
                    // so index+13 steps over the opening quote and lands on '2'.
                    pdfaidPartIndex = metadata.indexOf("pdfaid:part=");
                    if (pdfaidPartIndex != -1) {
                        pdfaidPart = metadata.substring(pdfaidPartIndex + 13, pdfaidPartIndex + 14);
                    }
                }

                // Conformance uses the same scheme. The 20-character tag in <pdfaid:conformance>B
                // puts 'B' at index+20, and in pdfaid:conformance="B" index+20 again steps over
                // the quote.
                int pdfaidConformanceIndex = metadata.indexOf("<pdfaid:conformance>");
                if (pdfaidConformanceIndex != -1) {
                    pdfaidConformance = metadata.substring(pdfaidConformanceIndex + 20, pdfaidConformanceIndex + 21);
                }
                else {
                    pdfaidConformanceIndex = metadata.indexOf("pdfaid:conformance=");
                    if (pdfaidConformanceIndex != -1) {
                        pdfaidConformance = metadata.substring(pdfaidConformanceIndex + 20, pdfaidConformanceIndex + 21);
                    }
                }

                // Both values are required, so a part without a conformance, or the reverse,
                // yields NONE instead of a partial result.
                if (StringUtils.isNotBlank(pdfaidPart) && StringUtils.isNotBlank(pdfaidConformance)) {
                    return PdfaVersion.resolvePdfaVersion(pdfaidPart, pdfaidConformance);
                }
                else {
                    return PdfaVersion.NONE;
                }
            }
            else {
                return PdfaVersion.NONE;
            }
        }
        catch (Exception e) {
            // Unreadable metadata: fall back to NONE
        }
        // Reached only after an exception was swallowed, for example a substring running past the
        // end of truncated metadata, so the result is still NONE.
        return pdfaVersion;
    }
    
    /**
     * A null level throws NullPointerException from the switch, and any constant not listed falls
     * to NOT_CERTIFIED.
     */
    public static int getCertificationLevelValue(PDFCertificationLevel certificationLevel) {
        switch (certificationLevel) {
            case ALLOW_FORM_FILLING_AND_ANNOTATIONS:
                return PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS;
            case ALLOW_FORM_FILLING:
                return PdfSignatureAppearance.CERTIFIED_FORM_FILLING;
            case NO_CHANGES_ALLOWED:
                return PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED;
            default:
                return PdfSignatureAppearance.NOT_CERTIFIED;
        }
    }
    
}
