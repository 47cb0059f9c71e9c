package com.zenritia.consigno.sdk.core.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Classes annotated with this annotation can be used to run commands in daemon mode.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Daemon {

    /**
     * Gives the daemon route plus the action name and the type the input is bound to.
     */
    String uri();

    String action();
    Class<?> exchangeType();
}
