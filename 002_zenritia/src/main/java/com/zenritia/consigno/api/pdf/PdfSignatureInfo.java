/*
 * Builds a read-only description of one named signature in a PDF. It verifies the field into a
 * PdfPKCS7 and copies the signing certificate, chain, certificates, date, timestamp, CRLs and OCSP
 * response into the inherited SignatureInfo setters. It then reads field data from the AcroFields:
 * reason, revision, page, certification level, whole-document coverage, digest check result and
 * the PROP_BUILD App entry. The two constructors differ only in where certificates and revocation
 * data come from. The first uses only what the signature embeds; the second takes them from a DSS
 * and falls back to the signature's own OCSP response.
 */
package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfString;
import com.zenritia.com.lowagie.text.pdf.PdfDocumentTimestamp;
import com.zenritia.consigno.api.signature.CertificationLevel;
import com.zenritia.consigno.api.signature.OCSPRevocationInfo;
import com.zenritia.consigno.api.signature.PdfLtvDss;
import com.zenritia.consigno.api.signature.SignatureInfo;
import com.zenritia.consigno.api.utils.CertificateUtils;
import com.zenritia.consigno.api.utils.SignatureUtils;

import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfSignatureInfo extends SignatureInfo {

  private static final Logger logger = LoggerFactory.getLogger(PdfSignatureInfo.class.getName());

  private final TimeStampToken timeStampToken;
  private BasicOCSPResp ocspResponse;
  private final String signatureReason;
  private final String signatureFieldName;
  private final int revision;
  private int page;
  private final CertificationLevel certificationLevel;
  private final boolean signatureCoverWholeDocument;
  private PdfSignaturePropBuildAppInfo propBuildAppInfo;

  public PdfSignatureInfo(PdfFile aPdfFile, String aSignedFieldName) { // Version par défaut sans DSS
    // Rejects nulls and also a field name that is blank after trimming, e.g. "  ", with the same
    // exception.
    if (aPdfFile == null || aSignedFieldName == null || aSignedFieldName.trim().isEmpty()) {
      throw new IllegalArgumentException("Arguments cannot be null");
    } else {
      AcroFields acroFields = aPdfFile.getAcroFields();

      // Every signature value below is read from this verified PKCS7 object, so it must be
      // obtained first.
      PdfPKCS7 pk = PdfDocumentTimestamp.verifySignature(aPdfFile.getPdfReader(), acroFields, aSignedFieldName);

      setSigningCertificate(pk.getSigningCertificate());
      setCertificateChain(Arrays.asList((X509Certificate[]) pk.getSignCertificateChain()));

      // List of certificates contained in the PKCS7 object, plus the TSA chain if any
      List<X509Certificate> pkcs7Certificates = new ArrayList<>();
      // The raw List cast lets the PKCS7 Certificate array be added to the X509Certificate list
      // without a per-element check.
      pkcs7Certificates.addAll((List) Arrays.asList(pk.getCertificates()));

      setSignatureDate(pk.getSignDate().getTime());

      timeStampToken = pk.getTimeStampToken();
      // A timestamp whose TSA chain cannot be read is only logged, and the list then holds just
      // the PKCS7 certificates.
      if (timeStampToken != null) {
        try {
          List<X509Certificate> tsCertificateChain  = CertificateUtils.getTsaCertificateChainFromToken(timeStampToken);
          pkcs7Certificates.addAll(tsCertificateChain);
        } catch (CertificateException e) {
          logger.warn("An error occurred while trying to get certificate chain from the timeStamp token", e);
        }
      }
      // Set after the TSA chain is appended so that both sets are stored together.
      setPkcs7Certificates(pkcs7Certificates);

      setCrls((List) pk.getCRLs());

      ocspResponse = pk.getOcsp();

      if (ocspResponse != null) {
        try {
          // Receives this object mid-construction: certificates, date and CRLs are set by now, but
          // reason, revision and later fields are not. On failure the response stays in
          // ocspResponse even though no revocation info is added.
          OCSPRevocationInfo info = new OCSPRevocationInfo(ocspResponse, this);
          addEmbeddedRevocationInfo(info);
        } catch (Exception e) {
          logger.warn("An error occurred while building OCSPRevocationInfo: signature invalid?!", e);
        }
      }

      PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(aSignedFieldName);

      PdfString reason = signatureDictionary.getAsString(PdfName.REASON);
      // A missing Reason entry becomes an empty string, so getSignatureReason never returns null.
      signatureReason = reason != null ? reason.toUnicodeString() : "";

      signatureFieldName = aSignedFieldName;

      revision = acroFields.getRevision(aSignedFieldName);

      float[] fieldPositions = acroFields.getFieldPositions(aSignedFieldName);
      // OpenPDF returns positions in groups of five floats starting with the page number, so index
      // 0 is the page of the first widget. With no positions, page stays 0.
      if (fieldPositions.length > 0) {
          page = (int) fieldPositions[0];
      }

      // Taken from the whole file, not from this field, so every signature of one file gets the
      // same level.
      certificationLevel = SignatureUtils.getCertificationLevel(aPdfFile.getCertificationLevel());

      signatureCoverWholeDocument = acroFields.signatureCoversWholeDocument(signatureFieldName);

      // determine if the digest is verified
      try {
        // A SignatureException counts as an unverified digest; other runtime exceptions from
        // verify propagate to the caller.
        setDigestVerified(pk.verify());
      } catch (SignatureException e) {
          setDigestVerified(false);
      }

      // Retrieving PROPBUILD dictionary
      PdfDictionary propBuildDic = signatureDictionary.getAsDict(PdfName.PROP_BUILD);
      // propBuildAppInfo stays null unless both PROP_BUILD and its App entry are present.
      if(propBuildDic != null) {
        PdfDictionary appDic = propBuildDic.getAsDict(PdfName.APP);
        if(appDic != null) {
          propBuildAppInfo = new PdfSignaturePropBuildAppInfo(appDic);
        }
      }
    }
  }

  /**
   * Same steps as the other constructor, but certificates, CRLs and OCSP responses are taken from
   * the given DSS first.
   */
  public PdfSignatureInfo(PdfFile aPdfFile, String aSignedFieldName, PdfLtvDss aDss) {
    if (aPdfFile == null || aSignedFieldName == null || aSignedFieldName.trim().isEmpty()) {
      throw new IllegalArgumentException("Arguments cannot be null");
    } else {
      AcroFields acroFields = aPdfFile.getAcroFields();

      PdfPKCS7 pk = PdfDocumentTimestamp.verifySignature(aPdfFile.getPdfReader(), acroFields, aSignedFieldName);
      setSigningCertificate(pk.getSigningCertificate());
      setCertificateChain(Arrays.asList((X509Certificate[]) pk.getSignCertificateChain()));

      // List of certificates listed in the DSS
      List<X509Certificate> pkcs7Certificates = new ArrayList<>();
      // Only DSS certificates are listed here; the PKCS7 certificates and any TSA chain are not
      // added. Each entry is cast to X509Certificate.
      if (aDss.getCerts() != null) {
        for (Certificate cert : aDss.getCerts()) {
          pkcs7Certificates.add((X509Certificate) cert);
        }
      }
      setPkcs7Certificates(pkcs7Certificates);

      setSignatureDate(pk.getSignDate().getTime());
      timeStampToken = pk.getTimeStampToken();

      // DSS CRLs are added with true and the signature's own CRLs afterwards with false; a
      // non-X509 CRL from the DSS is logged and skipped.
      if (aDss.getCrls() != null) {
        for (CRL crl : aDss.getCrls()) {
          if (crl instanceof X509CRL) {
            addCrl((X509CRL) crl, true);
          } else {
            logger.warn("a CRL listed in the provided DSS isn't a X509CRL instance" + crl);
          }
        }
      }
      if (pk.getCRLs() != null) {
        for (CRL crl : (List<CRL>) pk.getCRLs()) {
          addCrl((X509CRL) crl, false);
        }
      }

      // Null here doubles as the flag that no relevant DSS response has been found yet.
      ocspResponse = null;
      if (aDss.getOcsps() != null) {
        for (BasicOCSPResp ocspResp : aDss.getOcsps()) {
          try {
            // Each DSS response is first checked against the issuer certificate for relevance to
            // the signing certificate. Every relevant one is added with a DSS origin, and
            // ocspResponse keeps the last of them. A failing response is logged and the loop moves
            // on.
            OCSPRevocationInfo revInfo = new OCSPRevocationInfo(ocspResp, getIssuerCertificate());
            if (revInfo.isRelevant(getSigningCertificate())) {
              ocspResponse = ocspResp;
              try {
                OCSPRevocationInfo info = new OCSPRevocationInfo(ocspResponse, this);
                info.setDssOrigin(true);
                addEmbeddedRevocationInfo(info);
              } catch (Exception e) {
                logger.warn("An error occurred while building OCSPRevocationInfo: signature invalid?!", e);
              }
            }
          } catch (Exception e) {
            logger.warn("Error while verifying ocsp response " + ocspResp, e);
          }
        }
      }


      // Si l'OCSP n'a pas été trouvé dans la DSS, essayons dans la signature
      if (ocspResponse == null) {
        BasicOCSPResp legacyOcspResponse = pk.getOcsp();
        if (legacyOcspResponse != null) {
          try {
            // Assigned before the info is built, so the response remains stored even if building
            // it fails.
            ocspResponse = legacyOcspResponse;
            OCSPRevocationInfo info = new OCSPRevocationInfo(legacyOcspResponse, this);
            addEmbeddedRevocationInfo(info);
          } catch (Exception e) {
            logger.warn("An error occurred while building OCSPRevocationInfo: signature invalid?!", e);
          }
        }
      }

      PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(aSignedFieldName);

      PdfString reason = signatureDictionary.getAsString(PdfName.REASON);
      signatureReason = reason != null ? reason.toUnicodeString() : "";

      signatureFieldName = aSignedFieldName;

      revision = acroFields.getRevision(aSignedFieldName);

      // As above, page is taken from the first widget position and stays 0 when the field has
      // none.
      float[] fieldPositions = acroFields.getFieldPositions(aSignedFieldName);
      if (fieldPositions.length > 0) {
          page = (int) fieldPositions[0];
      }

      certificationLevel = SignatureUtils.getCertificationLevel(aPdfFile.getCertificationLevel());

      signatureCoverWholeDocument = acroFields.signatureCoversWholeDocument(signatureFieldName);

      // determine if the digest is verified
      try {
        setDigestVerified(pk.verify());
      } catch (SignatureException e) {
        setDigestVerified(false);
      }

      // Retrieving PROPBUILD dictionary
      PdfDictionary propBuildDic = signatureDictionary.getAsDict(PdfName.PROP_BUILD);
      if(propBuildDic != null) {
        PdfDictionary appDic = propBuildDic.getAsDict(PdfName.APP);
        if(appDic != null) {
          propBuildAppInfo = new PdfSignaturePropBuildAppInfo(appDic);
        }
      }
    }
  }

  /**
   * Optional parts appear only when set, while revision and page are always printed. From
   * issuerCertificate on, parts are joined with no separator, e.g. "revision=2page=1".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PdfSignatureInfo [");

    if (this.getSignatureDate() != null) {
      sb.append("signatureDate=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.getSignatureDate()) + ", ");
    }
    
    if (this.isDigestVerified() != null) {
      sb.append("digestVerified=" + this.isDigestVerified() + ", ");
    }
    
    if (this.getSigningCertificate() != null) {
      sb.append("signingCertificate=" + this.getSigningCertificate().getSubjectDN().getName() + ", ");
    }
    
    if (this.getIssuerCertificate() != null) {
      sb.append("issuerCertificate=" + this.getIssuerCertificate().getSubjectDN().getName());
    }
    
    if (certificationLevel != null) {
      sb.append("certificationLevel=" + certificationLevel);
    }
    
    sb.append("revision=" + revision);
    sb.append("page=" + page);
    
    if (signatureReason != null) {
      sb.append("signatureReason=" + signatureReason);
    }
    
    if (signatureFieldName != null) {
      sb.append("signatureFieldName=" + signatureFieldName);
    }
    
    if (ocspResponse != null) {
      sb.append("ocspResponse is present.");
    }
    
    sb.append("]");
    
    return sb.toString();
  }
  
	public TimeStampToken getTimeStampToken() {
		return timeStampToken;
	}

	/**
	 * Null when no OCSP response was found; with a DSS it is the last relevant DSS response, else
	 * the signature's own.
	 */
	public BasicOCSPResp getOcspResponse() {
		return ocspResponse;
	}

	public String getSignatureReason() {
		return signatureReason;
	}

  public String getSignatureFieldName() {
    return signatureFieldName;
  }

	public int getRevision() {
		return revision;
	}

	/**
	 * 1-based page from the field position, or 0 when the field has no widget position.
	 */
	public int getPage() {
		return page;
	}

	/**
	 * Derived from the whole file's certification setting, not from this signature alone.
	 */
	public CertificationLevel getCertificationLevel() {
		return certificationLevel;
	}

	/**
	 * Computed once by AcroFields when the object is built; it is not re-read later.
	 */
	public boolean isSignatureCoverWholeDocument() {
		return signatureCoverWholeDocument;
	}

    public PdfSignaturePropBuildAppInfo getPropBuildAppInfo() {
        return propBuildAppInfo;
    }
}
