/*
 * Wraps an X509Certificate and reads its subject fields once, in the constructor, into final
 * strings. These are the full subject name, the common name, the serial number, the first
 * organisation unit and all organisation units, each of the last four extracted from the subject
 * principal through DNUtils. The getters return these cached values, and toString combines the
 * common name with the lowercased unit.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.utils.DNUtils;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class X509CertificateHolder implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final X509Certificate certificate;

   private final String name;
   private final String commonName;
   private final String serialNumber;
   private final String organizationUnit;
   private final String[] organizationUnits;

   public X509CertificateHolder(X509Certificate aCertificate)
   {
      super();

      certificate = aCertificate;

      name = aCertificate.getSubjectDN().getName();

      serialNumber = DNUtils.extractSerialNumber(aCertificate.getSubjectX500Principal());

      commonName = DNUtils.extractCommonName(aCertificate.getSubjectX500Principal());

      organizationUnit = DNUtils.extractOrgUnitName(aCertificate.getSubjectX500Principal());

      organizationUnits = DNUtils.extractAllOrgUnitNames(aCertificate.getSubjectX500Principal());
   }

   public X509Certificate getCertificate()
   {
      return (certificate);
   }

   public String getName()
   {
      return (name);
   }

   public String getCommonName()
   {
      return (commonName);
   }

   public String getSerialNumber()
   {
      return (serialNumber);
   }

   public String getOrganizationUnitName()
   {
      return (organizationUnit);
   }

   /**
    * Common Name (Organisation Unit's Name)
    */
   @Override
   public String toString()
   {
      // For example, common name "Signer" with unit "Sales" gives "Signer (sales)". An empty unit
      // leaves just the common name.
      String output = commonName;
      if (!organizationUnit.isEmpty())
      {
         output += " (" + organizationUnit.toLowerCase() + ")";
      }
      return output;
   }

   public String[] getOrganizationUnits()
   {
      // Returns a copy so callers cannot change the cached array, and null is passed through as
      // null.
      if (organizationUnits != null)
      {
         return organizationUnits.clone();
      }
      return null;
   }
}
