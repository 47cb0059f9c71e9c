/*
 * Names the two certificate sources, each with a lowercase text name used in type fields and
 * lookups.
 */
package com.zenritia.certifio.manager.entities;

public enum DeviceType {
    EPF("epf"), MSCAPI("mscapi");

    private final String name;

    DeviceType(final String aName) {
        this.name = aName;
    }

    public String getName() {
        return name;
    }

    public String toName() {
        return name;
    }

    /**
     * Matching is exact and case-sensitive: "epf" gives EPF, while "EPF" or null throws
     * IllegalArgumentException.
     */
    public static DeviceType fromName(final String aName) {
        for (final DeviceType type : DeviceType.values()) {
            if (type.name.equals(aName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No DeviceType found with the name: " + aName);
    }

}
