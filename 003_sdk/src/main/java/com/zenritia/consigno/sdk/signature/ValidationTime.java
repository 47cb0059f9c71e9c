/*
 * Declares two constants, SIGNATURE_DATE and OTHER_DATE, with no fields or behaviour.
 */
package com.zenritia.consigno.sdk.signature;

public enum ValidationTime {
    SIGNATURE_DATE,
    
    OTHER_DATE
}
