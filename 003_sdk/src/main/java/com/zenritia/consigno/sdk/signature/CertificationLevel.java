package com.zenritia.consigno.sdk.signature;

/**
 * Enum for document certification level.
 */
public enum CertificationLevel {
	/**
	 * The trailing numbers match the ordinal values, so reordering these constants changes what
	 * those numbers mean.
	 */
	NO_CERTIFICATION("noCertification"), // 0
	ALLOW_FORM_FILLING("allowFormFilling"), // 1
	ALLOW_FORM_FILLING_AND_ANNOTATIONS("allowFormFillingAndAnnotations"), // 2
	NO_CHANGES_ALLOWED("noChangesAllowed"); // 3

	/**
	 * Name of the level
	 */
	private final String name;

	/**
	 * Create a certification level with given name
	 * 
	 * @param aName
	 *            name of the level
	 */
	private CertificationLevel(String aName) {
		name = aName;
	}

	/**
	 * @return name of the level
	 */
	public String getName() {
		return name;
	}

	/**
	 * Find enum literal from given name
	 * 
	 * @param aName
	 *            name
	 * @return enum literal with given name
	 * @throws IllegalArgumentException
	 *             if no enum literal exists with this name
	 */
	public static CertificationLevel fromName(String aName) {
		for (CertificationLevel c : values()) {
			// Matching is exact and case-sensitive. A null name matches nothing and throws.
			if (c.name.equals(aName)) {
				return c;
			}
		}
		throw new IllegalArgumentException(
				"No CertificationLevel exists with that name: " + aName);
	}
}
