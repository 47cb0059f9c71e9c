/*
 * Horizontal placement of stamp text, passed on by its constant name.
 */
package com.zenritia.consigno.sdk.signature.pdf;

public enum HorizontalAlignment {
    LEFT,
    CENTER,
    RIGHT
}
