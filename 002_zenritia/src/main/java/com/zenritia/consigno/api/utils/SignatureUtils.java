/*
 * Maps the PDF library's integer certification levels onto the application's CertificationLevel
 * enum.
 */
package com.zenritia.consigno.api.utils;

import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.zenritia.consigno.api.signature.CertificationLevel;

public class SignatureUtils {

    private SignatureUtils() {

    }

    public static CertificationLevel getCertificationLevel(final int aCertificationLevel) {
        switch (aCertificationLevel) {
            case PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED:
                return CertificationLevel.NO_CHANGES_ALLOWED;
            case PdfSignatureAppearance.CERTIFIED_FORM_FILLING:
                return CertificationLevel.ALLOW_FORM_FILLING;
            case PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS:
                return CertificationLevel.ALLOW_FORM_FILLING_AND_ANNOTATIONS;
            // Any value other than the three certified constants, including unknown numbers, maps
            // to NO_CERTIFICATION instead of failing.
            default:
                return CertificationLevel.NO_CERTIFICATION;
        }
    }

}
