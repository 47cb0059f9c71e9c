/*
 * Gathers validation contexts in insertion order in a list; add accepts duplicates and null.
 */
package com.zenritia.consigno.api;

import java.util.ArrayList;
import java.util.List;

public class ValidationContextCollection {

    private final List<ValidationContext> internalCollection = new ArrayList<>();

    public boolean add(ValidationContext aValidationContext) {
        return internalCollection.add(aValidationContext);
    }
}
