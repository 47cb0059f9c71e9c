/*
 * Builds SingleSignatureResult and PdfSingleSignatureResult objects by combining a digest check, a
 * signer certificate status from a CertificateVerificationDataProvider, and a signature timestamp.
 * Trust anchors, the trust policy and the validity policy are set on the builder first through
 * add, addAll and the setters, and each build call reads them afterwards. Only the CMS overload
 * passes the collected trust anchors on. The PDF overloads pass null in their place, and the
 * SignatureInfo overload passes neither anchors nor policies.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.SignatureTimestamp;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.ValidationContext;
import com.zenritia.consigno.api.pdf.PdfSignatureInfo;
import com.zenritia.consigno.api.pdf.PdfSingleSignatureResult;
import com.zenritia.consigno.api.utils.BouncyCastleUtils;

import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class SingleSignatureResultBuilder
{
   /**
    * Stays null until add or addAll stores an anchor, and in that case the CMS build hands null to
    * the provider. Because it is a HashSet, duplicate anchors collapse into one entry.
    */
   private Set<TrustAnchor> trustAnchors;

   /**
    * Every build overload asks this provider for the signer status. It starts as the instance
    * returned by getInstance() and can be replaced through setCertificateVerificationDataProvider.
    */
   private CertificateVerificationDataProvider certificateVerificationDataProvider = CertificateVerificationDataProvider.getInstance();

   private ValidationContext.CertificateTrustPolicy certificateTrustPolicy = ValidationContext.CertificateTrustPolicy.DEFAULT;

   private ValidationContext.CertificateValidityPolicy certificateValidityPolicy = ValidationContext.CertificateValidityPolicy.DEFAULT;

   public SingleSignatureResultBuilder add(TrustAnchor aTrustAnchor)
   {
      if (trustAnchors == null)
      {
         trustAnchors = new HashSet<TrustAnchor>();
      }

      trustAnchors.add(aTrustAnchor);

      return (this);
   }

   public SingleSignatureResultBuilder addAll(Collection<TrustAnchor> aTrustAnchorsCollection)
   {
      // A null or empty collection returns early without creating the set, so trustAnchors can
      // still be null afterwards.
      if ((aTrustAnchorsCollection == null) || aTrustAnchorsCollection.isEmpty())
      {
         return (this);
      }

      if (trustAnchors == null)
      {
         trustAnchors = new HashSet<TrustAnchor>();
      }

      trustAnchors.addAll(aTrustAnchorsCollection);

      return (this);
   }

   /**
    * Returns the live set rather than a copy, or null when nothing was added.
    */
   protected Set<TrustAnchor> getTrustAnchors()
   {
      return (trustAnchors);
   }

   public SingleSignatureResult build(CMSSignedData aCMSSignedData, SignerInformation aSignerInformation)
   {
      SingleSignatureResult ssr = new SingleSignatureResult();

      // Any exception from the three steps is stored on the result instead of thrown. Steps after
      // the failing one are skipped: if the status lookup fails, the digest result already set is
      // kept but the timestamp stays unset.
      try
      {
         ssr.setDigestVerified(BouncyCastleUtils.isDigestVerified(aCMSSignedData, aSignerInformation));
         // This is the only overload that forwards the builder's trust anchors, exactly as held,
         // including null.
         ssr.setSignerStatus(certificateVerificationDataProvider.getCertificateStatus(aCMSSignedData, aSignerInformation, trustAnchors, certificateTrustPolicy, certificateValidityPolicy, null));
         ssr.setSignatureTimestamp(BouncyCastleUtils.getSignatureTimestamp(aCMSSignedData, aSignerInformation));
      }
      catch (Exception e)
      {
         ssr.setException(e);
      }

      return (ssr);
   }

   /**
    * Unlike the CMS overload, exceptions from the info object or the provider reach the caller.
    * The status lookup here receives only the signing certificate and the info.
    */
   public SingleSignatureResult build(SignatureInfo aSignatureInfo)
   {
      SingleSignatureResult ssr = new SingleSignatureResult();

      ssr.setDigestVerified(aSignatureInfo.isDigestVerified());
      ssr.setSignerStatus(certificateVerificationDataProvider.getCertificateStatus(aSignatureInfo.getSigningCertificate(), aSignatureInfo));
      ssr.setSignatureTimestamp(new SignatureTimestamp(aSignatureInfo.getSignatureDate()));

      return (ssr);
   }

   /**
    * Delegates with a null validation date, which in turn delegates with useDssRevocationInfoOnly
    * set to false.
    */
   public PdfSingleSignatureResult build(PdfSignatureInfo aPdfSignatureInfo)
   {
      return (build(aPdfSignatureInfo, null));
   }

   public PdfSingleSignatureResult build(PdfSignatureInfo aPdfSignatureInfo, Date aValidationDate)
   {
      return build(aPdfSignatureInfo, aValidationDate, false);
   }
   public PdfSingleSignatureResult build(PdfSignatureInfo aPdfSignatureInfo, Date aValidationDate,boolean useDssRevocationInfoOnly)
   {
      PdfSingleSignatureResult ssr = new PdfSingleSignatureResult();
      ssr.setRevision(aPdfSignatureInfo.getRevision());
      ssr.setSignatureFieldName(aPdfSignatureInfo.getSignatureFieldName());
      ssr.setPageNumber(aPdfSignatureInfo.getPage());
      ssr.setSignatureReason(aPdfSignatureInfo.getSignatureReason());
      ssr.setSignatureCoverWholeDocument(aPdfSignatureInfo.isSignatureCoverWholeDocument());
      ssr.setPropBuildAppInfo(aPdfSignatureInfo.getPropBuildAppInfo());

      CertificationLevel documentCertificationLevel = aPdfSignatureInfo.getCertificationLevel();

      // A certification level is reported only for the revision 1 signature. For example, a
      // revision 2 signature whose info reports a certification level still gets NO_CERTIFICATION.
      if ((ssr.getRevision() == 1) && (documentCertificationLevel != CertificationLevel.NO_CERTIFICATION))
      {
         ssr.setCertificationLevel(documentCertificationLevel);
      }
      else
      {
         ssr.setCertificationLevel(CertificationLevel.NO_CERTIFICATION);
      }

      ssr.setDigestVerified(aPdfSignatureInfo.isDigestVerified());
      // Passes null instead of the builder's trust anchors, along with both policies, the
      // validation date and the DSS flag unchanged.
      ssr.setSignerStatus(certificateVerificationDataProvider.getCertificateStatus(aPdfSignatureInfo.getSigningCertificate(), aPdfSignatureInfo, null, certificateTrustPolicy, certificateValidityPolicy, aValidationDate,useDssRevocationInfoOnly));
      ssr.setSignatureTimestamp(new SignatureTimestamp(aPdfSignatureInfo));



      return (ssr);
   }

   public SingleSignatureResultBuilder()
   {
      super();
   }

   public CertificateVerificationDataProvider getCertificateVerificationDataProvider()
   {
      return certificateVerificationDataProvider;
   }

   public void setCertificateVerificationDataProvider(CertificateVerificationDataProvider aCertificateVerificationDataProvider)
   {
      certificateVerificationDataProvider = aCertificateVerificationDataProvider;
   }

   public ValidationContext.CertificateTrustPolicy getCertificateTrustPolicy()
   {
      return certificateTrustPolicy;
   }

   public void setCertificateTrustPolicy(ValidationContext.CertificateTrustPolicy aCertificateTrustPolicy)
   {
      certificateTrustPolicy = aCertificateTrustPolicy;
   }

   public void setCertificateValidityPolicy(ValidationContext.CertificateValidityPolicy aCertificateValidityPolicy) 
   {
      certificateValidityPolicy = aCertificateValidityPolicy;
   }

   public ValidationContext.CertificateValidityPolicy getCertificateValidityPolicy()
   {
      return certificateValidityPolicy;
   }
}
