/*
 * Reads the App sub-dictionary of a signature's PROP_BUILD entry into plain Java values, once, in
 * the constructor. Each value is null when its entry is absent, and the getters only return what
 * was read.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfBoolean;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfString;

public class PdfSignaturePropBuildAppInfo {

    private final String name;
    private String[] os;
    private final Float r;
    private final String rex;
    private final String id;
    private final Boolean trustedMode;

    public PdfSignaturePropBuildAppInfo(PdfDictionary aDic) {
        // Each entry is cast to its expected PDF type, so a present entry of another type makes
        // the constructor throw ClassCastException.
        PdfName nameValue = (PdfName) aDic.get(PdfName.NAME);
        this.name = nameValue == null ? null : nameValue.toString();
        PdfArray osValue = (PdfArray) aDic.get(PdfName.OS);
        // os stays null when OS is absent. Otherwise it has one slot per array entry, left null
        // where the entry is null.
        if (osValue != null) {
            this.os = new String[osValue.size()];
            for (int i = 0; i < osValue.size(); i++) {
                PdfObject osPdfObject = osValue.getPdfObject(i);
                if (osPdfObject != null) {
                    // Names and strings are read through their typed getters; any other PDF object
                    // falls back to its toString form.
                    if (osPdfObject instanceof PdfName) {
                        PdfName osPdfName = osValue.getAsName(i); // getAsName() returns a PdfName object
                        if (osPdfName != null) {
                            os[i] = osPdfName.toString();
                        }
                    } else if (osPdfObject instanceof PdfString) {
                        PdfString osPdfString = osValue.getAsString(i);
                        if (osPdfString != null) {
                            os[i] = osPdfString.toString();
                        }
                    } else {
                        os[i] = osPdfObject.toString(); // Fallback to toString() for unexpected types
                    }
                }
            }
        }
        PdfNumber rValue = (PdfNumber) aDic.get(PdfName.R);
        // Unboxed to a float here and then boxed into a Float, which stays null when R is absent.
        this.r = rValue == null ? null : rValue.floatValue();
        PdfString rexValue = (PdfString) aDic.get(PdfName.REX);
        this.rex = rexValue == null ? null : rexValue.toString();
        PdfName idValue = (PdfName) aDic.get(PdfName.ID);
        this.id = idValue == null ? null : idValue.toString();
        PdfBoolean trustedModeValue = (PdfBoolean) aDic.get(PdfName.TRUSTEDMODE);
        // Boxed so that an absent TrustedMode gives null rather than false.
        this.trustedMode = trustedModeValue == null ? null : trustedModeValue.booleanValue();
    }

    public String getName() {
        return name;
    }

    public String[] getOs() {
        return os;
    }

    public Float getR() {
        return r;
    }

    public String getRex() {
        return rex;
    }

    public String getId() {
        return id;
    }

    public Boolean isTrustedMode() {
        return trustedMode;
    }
}
