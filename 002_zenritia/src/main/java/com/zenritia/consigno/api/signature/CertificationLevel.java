/*
 * Lists the four certification levels, each tied to a fixed string that JAXB uses for XML mapping
 * and that fromValue maps back to a constant.
 */
package com.zenritia.consigno.api.signature;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "certificationLevel")
@XmlEnum
public enum CertificationLevel {
    @XmlEnumValue("noCertification")
    NO_CERTIFICATION("noCertification"),

    @XmlEnumValue("allowFormFilling")
    ALLOW_FORM_FILLING("allowFormFilling"),

    @XmlEnumValue("allowFormFillingAndAnnotations")
    ALLOW_FORM_FILLING_AND_ANNOTATIONS("allowFormFillingAndAnnotations"),

    @XmlEnumValue("noChangesAllowed")
    NO_CHANGES_ALLOWED("noChangesAllowed");

    private final String value;

    CertificationLevel(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against each constant's string exactly and case-sensitively; null or an unmatched
     * string such as "NoCertification" falls through to NO_CERTIFICATION instead of failing.
     */
    public static CertificationLevel fromValue(String v) {
        for (CertificationLevel c : CertificationLevel.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return CertificationLevel.NO_CERTIFICATION;
    }

}
