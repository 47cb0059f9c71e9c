/*
 * Extends the IAIK X509Certificate to read its subject and issuer names directly from private
 * superclass fields by reflection.
 */
package com.zenritia.certifio.manager.entities;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.lang.reflect.Field;

public class IaikCert extends X509Certificate {
    /*
     * Reads the subject and issuer names from private fields of the IAIK X509Certificate through reflection.
     */
    public Name getDnReflection() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        final Field dnField = X509Certificate.class.getDeclaredField("j");
        // setAccessible lifts the private access check; if the field is missing or access is
        // refused, the reflective exceptions declared in the signature reach the caller.
        dnField.setAccessible(true);
        return (Name) dnField.get(this);
    }

    /**
     * Works like getDnReflection but reads the superclass field named g.
     */
    public Name getIssuerDnReflection() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        final Field issuerDnField = X509Certificate.class.getDeclaredField("g");
        issuerDnField.setAccessible(true);
        return (Name) issuerDnField.get(this);
    }
}
