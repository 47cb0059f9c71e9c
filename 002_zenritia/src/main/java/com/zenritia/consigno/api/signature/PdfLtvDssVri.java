/*
 * Carries one VRI entry as plain mutable fields: encoded certificates, CRLs and OCSP responses, a
 * TU date and TS timestamp bytes. PdfLtvDss.getVriPdfDictionnary reads them and treats null or
 * empty lists and a null TU or TS as absent.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.pdf.PdfDate;

import java.util.List;

public class PdfLtvDssVri {

  private List<byte[]> cert;

  private List<byte[]> crl;

  private List<byte[]> ocsp;

  private PdfDate tu;

  private byte[] ts;

  public PdfLtvDssVri() {

  }

  public List<byte[]> getCert () {
    return cert;
  }

  public void setCert (List<byte[]> aCert) {
    cert = aCert;
  }

  public List<byte[]> getCrl () {
    return crl;
  }

  public void setCrl (List<byte[]> aCrl) {
    crl = aCrl;
  }

  public List<byte[]> getOcsp () {
    return ocsp;
  }

  public void setOcsp (List<byte[]> aOcsp) {
    ocsp = aOcsp;
  }

  public PdfDate getTu () {
    return tu;
  }

  public void setTu (PdfDate aTu) {
    tu = aTu;
  }

  public byte[] getTs () {
    return ts;
  }

  public void setTs (byte[] aTs) {
    ts = aTs;
  }

}
