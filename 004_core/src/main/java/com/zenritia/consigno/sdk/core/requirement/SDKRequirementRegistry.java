/*
 * Holds the list of requirement test methods that SDKRequirementService runs, keeping the given
 * list itself without copying it.
 */
package com.zenritia.consigno.sdk.core.requirement;

import java.lang.reflect.Method;
import java.util.List;

public class SDKRequirementRegistry {

    private final List<Method> requirementTests;

    public SDKRequirementRegistry(List<Method> someRequirementTests) {
        requirementTests = someRequirementTests;
    }

    public List<Method> getRequirementTests() {
        return requirementTests;
    }
}
