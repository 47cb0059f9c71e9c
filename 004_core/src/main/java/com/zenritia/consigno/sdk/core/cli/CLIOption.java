/*
 * Describes one command-line option on a class or field: its name, whether it takes an argument
 * (possibly optional or repeated), its help text and whether it is required.
 */
package com.zenritia.consigno.sdk.core.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.TYPE,
        ElementType.FIELD
})
public @interface CLIOption {

    String name();

    boolean args() default false;

    String desc() default "";

    boolean required() default false;

    boolean multiValues() default false;

    boolean optionalArg() default false;
}
