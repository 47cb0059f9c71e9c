/*
 * Container that lets one class declare several CLIOption entries through its value array.
 */
package com.zenritia.consigno.sdk.core.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.TYPE
})
public @interface CLIOptions {

    CLIOption[] value();
}
