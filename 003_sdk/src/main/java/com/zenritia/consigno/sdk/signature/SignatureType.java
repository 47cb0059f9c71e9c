/*
 * Names the two CMS signature forms, each paired with the lowercase text that fromName matches.
 */
package com.zenritia.consigno.sdk.signature;

public enum SignatureType {
    ENVELOPED("enveloped"),
    DETACHED("detached");

    private final String name;

    SignatureType(String aName) {
        this.name = aName;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching is case-sensitive; a null or unknown name throws IllegalArgumentException.
     */
    public static SignatureType fromName(String aName) {
        for (SignatureType aType : SignatureType.values()) {
            if (aType.name.equals(aName)) {
                return aType;
            }
        }
        throw new IllegalArgumentException("No SignatureType found with name: " + aName);
    }
}
