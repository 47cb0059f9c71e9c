/*
 * Maps certification levels to lower-camel-case string names. Two lookups fall back to
 * NO_CERTIFICATION instead of failing when nothing matches.
 */
package com.zenritia.consigno.sdk.signature.pdf;

public enum PDFCertificationLevel {
	NO_CERTIFICATION("noCertification"),
	ALLOW_FORM_FILLING("allowFormFilling"),
	ALLOW_FORM_FILLING_AND_ANNOTATIONS("allowFormFillingAndAnnotations"),
	NO_CHANGES_ALLOWED("noChangesAllowed");

	private final String name;

	private PDFCertificationLevel(String aName) {
		this.name = aName;
	}

	public String getName() {
		return name;
	}
	
    /**
     * Matches on the string name, so "allowFormFilling" gives ALLOW_FORM_FILLING, while null or
     * unknown input gives NO_CERTIFICATION.
     */
    public static PDFCertificationLevel fromString(String v) {
    	for(PDFCertificationLevel c : PDFCertificationLevel.values()) {
    		if(c.name.equals(v)) return c;
    	}
    	return NO_CERTIFICATION;
    }
    
    /**
     * Matches on the Java constant name instead, so "ALLOW_FORM_FILLING" matches but
     * "allowFormFilling" falls back to NO_CERTIFICATION.
     */
    public static PDFCertificationLevel fromEnumName(String enumName) {
    	for(PDFCertificationLevel c : PDFCertificationLevel.values()) {
    		if(c.name().equals(enumName)) return c;
    	}
    	return NO_CERTIFICATION;
    }
    
}
