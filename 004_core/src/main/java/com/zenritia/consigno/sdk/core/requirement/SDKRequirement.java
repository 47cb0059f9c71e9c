/*
 * Marks a static requirement test method; its value, read at runtime, becomes the test name in
 * each SDKRequirementResult.
 */
package com.zenritia.consigno.sdk.core.requirement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SDKRequirement {

	/**
	 * Human readable name for this requirement.
	 */
	String value();
}
