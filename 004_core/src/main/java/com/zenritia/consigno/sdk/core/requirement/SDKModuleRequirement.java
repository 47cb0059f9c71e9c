/*
 * Marks a class as holding requirement tests; SDKRequirementService reads its value at runtime as
 * the module name of each result.
 */
package com.zenritia.consigno.sdk.core.requirement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SDKModuleRequirement {

	/**
	 * The name of the module.
	 */
	String value();

}
