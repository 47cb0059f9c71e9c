/*
 * Lists PDF/A versions by part and conformance letter, each with a display name, plus UNKNOWN and
 * NONE. fromName finds a constant by its exact display name. resolvePdfaVersion maps a part and
 * conformance pair case-insensitively, and any pair it does not know gives UNKNOWN.
 */
package com.zenritia.consigno.api.pdf;

/**
 * Enum pdfa version
 *
 */
public enum PdfaVersion {
    /** PdfA version */
    PDFA1A("PDF/A-1a"),
    PDFA1B("PDF/A-1b"),
    PDFA2A("PDF/A-2a"),
    PDFA2B("PDF/A-2b"),
    PDFA2U("PDF/A-2u"),
    PDFA3A("PDF/A-3a"),
    PDFA3B("PDF/A-3b"),
    PDFA3U("PDF/A-3u"),
    UNKNOWN("Unknown"),
    NONE("None");

    /**
     * Display text that fromName compares against, case-sensitively.
     */
    private final String name;

    PdfaVersion(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: "PDF/A-2b" gives PDFA2B, but "pdf/a-2b" matches nothing and throws
     * IllegalArgumentException.
     */
    public static PdfaVersion fromName(String s) {
        for (PdfaVersion v : PdfaVersion.values()) {
            if (v.name.equals(s))
                return v;
        }
        throw new IllegalArgumentException("No PdfaVersion found with name: " + s);
    }

    /**
     * Example: ("2", "u") gives PDFA2U, while ("1", "U") gives UNKNOWN because part 1 accepts only
     * A and B. NONE is never returned here.
     */
    public static PdfaVersion resolvePdfaVersion(String aPdfaidPart, String aPdfaidConformance) {
        if (aPdfaidPart.equalsIgnoreCase("1")) {
            if (aPdfaidConformance.equalsIgnoreCase("A")) {
                return PDFA1A;
            } else if (aPdfaidConformance.equalsIgnoreCase("B")) {
                return PDFA1B;
            } else {
                return UNKNOWN;
            }
        } else if (aPdfaidPart.equalsIgnoreCase("2")) {
            if (aPdfaidConformance.equalsIgnoreCase("A")) {
                return PDFA2A;
            } else if (aPdfaidConformance.equalsIgnoreCase("B")) {
                return PDFA2B;
            } else if (aPdfaidConformance.equalsIgnoreCase("U")) {
                return PDFA2U;
            } else {
                return UNKNOWN;
            }
        } else if (aPdfaidPart.equalsIgnoreCase("3")) {
            if (aPdfaidConformance.equalsIgnoreCase("A")) {
                return PDFA3A;
            } else if (aPdfaidConformance.equalsIgnoreCase("B")) {
                return PDFA3B;
            } else if (aPdfaidConformance.equalsIgnoreCase("U")) {
                return PDFA3U;
            } else {
                return UNKNOWN;
            }
        } else {
            return UNKNOWN;
        }
    }
}
