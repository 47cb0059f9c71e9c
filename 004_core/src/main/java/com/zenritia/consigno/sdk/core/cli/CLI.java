package com.zenritia.consigno.sdk.core.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Classes annotated with this annotation can be used to run commands via the command line interface
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CLI {

    /* The name used to run the command on the command line interface */

    String name();

    /**
     * Tells whether the command takes arguments.
     */
    boolean args();

    /* A short description for the help menu */

    String desc();
}
