package com.zenritia.consigno.sdk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Annotation to identify a component of the SDK. Components are found by {@link SDK#init(boolean)} and registered
 * together with the configuration classes given as value. Components flagged as server are only registered in server mode.
 */
@Component
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface SDKComponent {
    // These configuration classes are registered in the context alongside the annotated component.
    Class<?>[] value();

    // When true, the component is only registered by SDK.init(true).
    boolean server() default false;
}
