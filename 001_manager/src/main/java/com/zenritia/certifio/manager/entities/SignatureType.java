/*
 * Lists the supported signature formats, each with a text name; the PKCS1_5 constant uses the text
 * PKCS1.5.
 */
package com.zenritia.certifio.manager.entities;

public enum SignatureType {
    ENVELOPED("ENVELOPED"), DETACHED("DETACHED"), PKCS1_5("PKCS1.5");

    private final String name;

    private SignatureType(final String aName) {
        this.name = aName;
    }

    public String getName() {
        return name;
    }

    public String toName() {
        return name;
    }

    /**
     * Both sides are lowercased before comparing, so "detached" or "pkcs1.5" match, while
     * "PKCS1_5" or null throws IllegalArgumentException.
     */
    public static SignatureType fromName(final String aName) {
        if (aName != null) {
            for (final SignatureType type : SignatureType.values()) {
                if (type.name.toLowerCase().equals(aName.toLowerCase())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("No SignatureType found with the name: " + aName);
    }
}
