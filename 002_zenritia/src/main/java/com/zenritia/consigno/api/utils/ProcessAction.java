/*
 * Four action constants that a process item stores and includes in its hash code.
 */
package com.zenritia.consigno.api.utils;

public enum ProcessAction {
    OVERWRITE,
    NO_OVERWRITE,
    SPECIFY_DIR,
    SPECIFY_DIR_AND_DELETE_PDF;
}
