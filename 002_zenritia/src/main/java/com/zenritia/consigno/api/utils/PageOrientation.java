/*
 * Two page orientations, portrait and landscape.
 */
package com.zenritia.consigno.api.utils;

public enum PageOrientation {
    PORTRAIT,
    LANDSCAPE;
}
