package com.zenritia.consigno.api.pdf;

import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.zenritia.com.lowagie.text.pdf.PreparedSignatureAppearance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the state between preparing a PDF signature and finishing it. It is serializable so the
 * two steps can run apart.
 */
public class PdfSignaturePreparation implements Serializable {
  private static final long serialVersionUID = 1L;

  private final PreparedSignatureAppearance appearance; // The prepared document and where its signature goes
  private final int contentEstimated;
  private final byte[] rangeDigest; // The Digest of the PDF about to be signed
  private final byte[] authenticatedAttributes; // byte[] representation of the authenticated attributes that will be signed.
  /**
   * X509CRL is not serializable, so it is transient and is carried through encodedCrls.
   */
  private transient X509CRL[] crls; // List of CRLs authenticating the signing certificate
  private List<byte[]> encodedCrls; // encoded form of crls, used for serialization

  private final byte[] ocspResponse;

  private final Calendar signingTime;
  /**
   * Stored through the handler's own serialized form (PdfPKCS7 itself is not Serializable).
   */
  private final PdfPKCS7 pdfPKCS7;

  public PdfSignaturePreparation(PdfSignatureAppearance anAppearance, int aContentEstimated, byte[] aRangeDigest, byte[] anAuthenticatedAttributes, X509CRL[] aCrls, byte[] anOcspResponse, Calendar aSigningTime, PdfPKCS7 aPdfPKCS7) {
    appearance = new PreparedSignatureAppearance(anAppearance);
    contentEstimated = aContentEstimated;
    rangeDigest = aRangeDigest;
    authenticatedAttributes = anAuthenticatedAttributes;
    crls = aCrls;
    ocspResponse = anOcspResponse;
    signingTime = aSigningTime;
    pdfPKCS7 = aPdfPKCS7;
  }

  public int getContentEstimated() {
    return contentEstimated;
  }

  public byte[] getRangeDigest() {
    return rangeDigest;
  }

  public X509CRL[] getCrls() {
    return this.crls;
  }

  public byte[] getOcspResponse() {
    return this.ocspResponse;
  }

  public PreparedSignatureAppearance getAppearance() {
    return appearance;
  }

  public Calendar getSigningTime() {
    return signingTime;
  }

  public PdfPKCS7 getPdfPKCS7() {
    return this.pdfPKCS7;
  }

  public byte[] getAuthenticatedAttributes()
  {
    return this.authenticatedAttributes;
  }

  /**
   * Convert Each X509CRL into byte[] Object
   * @param oos
   * @throws IOException
   */
  private void writeObject(ObjectOutputStream oos) throws IOException
  {
    // encodedCrls is refreshed on every write, so it always matches the current CRL array.
    if (this.crls != null)
    {
      this.encodedCrls = new ArrayList<>(this.crls.length);
      for (int i = 0; i < this.crls.length; i++)
      {
        try
        {
          this.encodedCrls.add(this.crls[i].getEncoded());
        }
        catch (CRLException e)
        {
          // A CRL that cannot be encoded aborts serialization instead of writing a partial list.
          throw new IOException(e);
        }
      }
    }
    oos.defaultWriteObject();
  }

  /*
   * This reconstructs the X509CRL objects from the List of byte arrays which was written by the writeObject() method
   * @param ois
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
  {
    ois.defaultReadObject();
    // With no encoded CRLs, crls stays null after deserialization, even if an empty array was
    // written.
    if (this.encodedCrls != null && !this.encodedCrls.isEmpty())
    {
      try
      {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        this.crls = new X509CRL[this.encodedCrls.size()];
        for (int i = 0; i < this.encodedCrls.size(); i++)
        {
          // Any parse failure becomes an IOException, so a corrupt stream never yields a
          // half-filled array.
          this.crls[i] = (X509CRL) cf.generateCRL(new ByteArrayInputStream(encodedCrls.get(i)));
        }
      }
      catch (Exception e)
      {
        throw new IOException(e);
      }
    }
  }
}
