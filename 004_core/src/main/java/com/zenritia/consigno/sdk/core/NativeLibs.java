package com.zenritia.consigno.sdk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to identify native libs. When using this annotation on
 * a class, the class will be detected as a holder of native libs for an external library.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface NativeLibs {
    // These are file names looked up under /native/win/<arch>/. The part before the first dot is
    // the name passed to System.loadLibrary.
    String[] value();
}
