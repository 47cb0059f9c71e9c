/*
 * Loads, extends and writes back a PDF Document Security Store (DSS) dictionary holding
 * certificates, CRLs and OCSP responses, using a PdfStamper. The loading constructor parses the
 * CERTS, CRLS and OCSPS stream arrays of an existing dictionary and records, for each stream's
 * bytes, the indirect reference it already has. writeToPdf adds a compressed stream only for
 * entries whose encoding ByteArrayListUtils.contains does not find among those recorded keys, and
 * records the new references too. getVriPdfDictionnary builds a per-entry VRI dictionary whose
 * arrays point only at recorded references, so new data must be written by writeToPdf before it
 * can be referenced there.
 */
package com.zenritia.consigno.api.signature;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.zenritia.com.lowagie.text.utils.ByteArrayListUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class PdfLtvDss {

  /**
   * Certificates to store; filled by the loading constructor or replaced whole by setCerts.
   */
  private Set<Certificate> certs = new HashSet<Certificate>();

  private Set<BasicOCSPResp> ocsps = new HashSet<BasicOCSPResp>();

  private Set<CRL> crls = new HashSet<CRL>();

  private Map<String, PdfLtvDssVri> vri = new HashMap<String, PdfLtvDssVri>();

  /**
   * DSS dictionary this object was loaded from; null after the no-argument constructor, in which
   * case writeToPdf starts from a new dictionary.
   */
  private PdfDictionary originalDict;

  /**
   * Maps the encoded bytes of each stored certificate to its indirect reference in the PDF, filled
   * on load and on write. Java arrays hash and compare by identity, so lookups go through
   * ByteArrayListUtils helpers rather than get or containsKey.
   */
  private final Map<byte[], PdfIndirectReference> refByCertBytes = new HashMap<byte[], PdfIndirectReference>();

  private final Map<byte[], PdfIndirectReference> refByCrlBytes = new HashMap<byte[], PdfIndirectReference>();

  private final Map<byte[], PdfIndirectReference> refByOcspBytes = new HashMap<byte[], PdfIndirectReference>();

  /**
   * Starts with empty sets and no original dictionary, for building a DSS from scratch.
   */
  public PdfLtvDss () {

  }

  /**
   * Parses every element of the three DSS arrays, so any stream that is not a valid certificate,
   * CRL or OCSP response throws and aborts construction.
   */
  @SuppressWarnings("unchecked")
  public PdfLtvDss (PdfDictionary aDssDic) throws Exception {
    this();
    // Keeping the loaded dictionary makes writeToPdf extend it in place instead of creating a
    // second DSS.
    originalDict = aDssDic;

    // init
    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

    // load certs
    PdfArray certArray = aDssDic.getAsArray(PdfName.CERTS);
    if (certArray != null) {
      for (int i = 0; i < certArray.size(); i++) {
        // PdfReader.getStreamBytes needs a stream read from the file and returns its decoded
        // content, which is what the parser and the byte-keyed map receive.
        PRStream certStream = (PRStream) certArray.getAsStream(i);
        byte[] streamBytes = PdfReader.getStreamBytes(certStream);
        // The reference is stored against the raw bytes so writeToPdf can recognise this entry
        // later and not add it twice.
        refByCertBytes.put(streamBytes, certArray.getAsIndirectObject(i));
        Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(streamBytes));
        certs.add(cert);
      }
    }

    // load crls
    PdfArray crlArray = aDssDic.getAsArray(PdfName.CRLS);
    if (crlArray != null) {
      for (int i = 0; i < crlArray.size(); i++) {
        PRStream crlStream = (PRStream) crlArray.getAsStream(i);
        byte[] streamBytes = PdfReader.getStreamBytes(crlStream);
        refByCrlBytes.put(streamBytes, crlArray.getAsIndirectObject(i));
        CRL crl = certFactory.generateCRL(new ByteArrayInputStream(streamBytes));
        crls.add(crl);
      }
    }

    // load ocsp
    PdfArray ocspArray = aDssDic.getAsArray(PdfName.OCSPS);
    if (ocspArray != null) {
      for (int i = 0; i < ocspArray.size(); i++) {
        PRStream ocspStream = (PRStream) ocspArray.getAsStream(i);
        byte[] streamBytes = PdfReader.getStreamBytes(ocspStream);
        refByOcspBytes.put(streamBytes, ocspArray.getAsIndirectObject(i));

        // The stored stream is a full OCSP response; the basic response sits as an octet string
        // inside its responseBytes, so two parse steps unwrap it, and a response without
        // responseBytes makes this throw.
        ASN1InputStream inp = new ASN1InputStream(streamBytes);
        OCSPResponse ocspResponse = OCSPResponse.getInstance(inp.readObject());
        inp.close();

        inp = new ASN1InputStream(ocspResponse.getResponseBytes().getResponse().getOctets());
        BasicOCSPResponse resp = BasicOCSPResponse.getInstance(inp.readObject());
        inp.close();

        ocsps.add(new BasicOCSPResp(resp));
      }
    }

  }

  /**
   * For each of the three kinds with a non-empty set, reuses the dictionary's existing array or
   * creates one, then appends a flate-compressed stream for every entry not yet recorded. The DSS
   * dictionary is then added to the catalog or marked for rewrite. A null or empty set leaves its
   * key untouched.
   */
  public PdfDictionary writeToPdf (PdfStamper aStamper) throws Exception {
    // init
    PdfDictionary dic = originalDict != null ? originalDict : new PdfDictionary();

    // add certs
    if (certs != null && !certs.isEmpty()) {
      // get certs array
      PdfArray certArray = dic.getAsArray(PdfName.CERTS);

      // markUsed makes the stamper write the changed existing array again; without it the added
      // references would not reach the output.
      if (certArray == null) {
        // if null, create
        certArray = new PdfArray();
      } else {
        // else, mark for update
        aStamper.markUsed(certArray);
      }

      for (Certificate cert : certs) {
        // Example: a certificate read by the constructor is found here and skipped, while one
        // added through getCerts gets a new stream object and reference.
        if (!ByteArrayListUtils.contains(refByCertBytes.keySet(), cert.getEncoded())) {
          // add stream to pdf with compression
          PdfStream stream = new PdfStream(cert.getEncoded());
          stream.flateCompress();
          PdfIndirectReference certRef = aStamper.getWriter().addToBody(stream).getIndirectReference();
          // Recording the new reference lets a later writeToPdf call skip this certificate and
          // lets getVriPdfDictionnary point to it.
          refByCertBytes.put(cert.getEncoded(), certRef);
          certArray.add(certRef);
        }
      }

      // Only a newly created array needs its own object and key; an existing one is already
      // referenced by the dictionary.
      if (!dic.contains(PdfName.CERTS)) {
        dic.put(PdfName.CERTS, aStamper.getWriter().addToBody(certArray).getIndirectReference());
      }
    }

    // add crls
    if (crls != null && !crls.isEmpty()) {
      // crls array
      PdfArray crlArray = dic.getAsArray(PdfName.CRLS);

      if (crlArray == null) {
        // if null, create
        crlArray = new PdfArray();
      } else {
        // else, mark for update
        aStamper.markUsed(crlArray);
      }

      for (CRL crl : crls) {
        // The CRL type has no getEncoded, hence the cast; a CRL that is not X.509 fails here with
        // a ClassCastException.
        byte[] encodedCrl = ((X509CRL) crl).getEncoded();
        if (!ByteArrayListUtils.contains(refByCrlBytes.keySet(), encodedCrl)) {
          // add stream to pdf with compression
          PdfStream stream = new PdfStream(encodedCrl);
          stream.flateCompress();
          PdfIndirectReference crlRef = aStamper.getWriter().addToBody(stream).getIndirectReference();
          refByCrlBytes.put(encodedCrl, crlRef);
          crlArray.add(crlRef);
        }
      }

      if (!dic.contains(PdfName.CRLS)) {
        dic.put(PdfName.CRLS, aStamper.getWriter().addToBody(crlArray).getIndirectReference());
      }
    }

    // add ocsps
    if (ocsps != null && !ocsps.isEmpty()) {
      // ocsp array
      PdfArray ocspArray = dic.getAsArray(PdfName.OCSPS);

      if (ocspArray == null) {
        // if null, create
        ocspArray = new PdfArray();
      } else {
        // else, mark for update
        aStamper.markUsed(ocspArray);
      }

      for (BasicOCSPResp ocsp : ocsps) {
        // Rebuilds the outer OCSP response with a successful status around the basic response,
        // so that the bytes compared are the same form the constructor recorded.
        OCSPResponse response = new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL), new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(ocsp.getEncoded())));
        // OCSPResp supplies getEncoded for the whole wrapped response, the form that is compared
        // and stored.
        OCSPResp resp = new OCSPResp(response);
        byte[] ocspEncoded = resp.getEncoded();
        if (!ByteArrayListUtils.contains(refByOcspBytes.keySet(), ocspEncoded)) {
          // add stream to pdf with compression
          PdfStream stream = new PdfStream(ocspEncoded);
          stream.flateCompress();
          PdfIndirectReference ocspRef = aStamper.getWriter().addToBody(stream).getIndirectReference();
          // The key is the wrapper encoding, the same form that was compared just before and that
          // the constructor records.
          refByOcspBytes.put(ocspEncoded, ocspRef);
          ocspArray.add(ocspRef);
        }
      }

      if (!dic.contains(PdfName.OCSPS)) {
        dic.put(PdfName.OCSPS, aStamper.getWriter().addToBody(ocspArray).getIndirectReference());
      }
    }

    // write dictionary Dss
    if (!aStamper.getReader().getCatalog().contains(PdfName.DSS)) {
      // add dic to document
      aStamper.getReader().getCatalog().put(PdfName.DSS, aStamper.getWriter().addToBody(dic).getIndirectReference());
    } else {
      // update
      aStamper.markUsed(dic);
    }

    // update catalog
    aStamper.markUsed(aStamper.getReader().getCatalog());

    // The returned dictionary is the same object the stamper writes, so further entries put into
    // it are written too.
    return dic;
  }

  /**
   * Builds one VRI dictionary: TS bytes go into their own compressed stream, TU is put directly,
   * and each certificate, CRL and OCSP byte array is looked up among the recorded references.
   * Bytes with no recorded reference are dropped without error. The dictionary itself is not added
   * to the body or to the DSS here.
   */
  public PdfDictionary getVriPdfDictionnary (PdfStamper aStamper, PdfLtvDssVri aVriEntry) throws Exception {
    // init
    PdfDictionary dic = new PdfDictionary();

    // Name
    dic.put(PdfName.TYPE, PdfName.VRI);

    // Ts
    if (aVriEntry.getTs() != null) {
      PdfStream stream = new PdfStream(aVriEntry.getTs());
      stream.flateCompress();
      PdfIndirectReference tsRef = aStamper.getWriter().addToBody(stream).getIndirectReference();
      // A PdfName is built from the string because no TS constant is used.
      dic.put(new PdfName("TS"), tsRef);
    }

    // Tu
    if (aVriEntry.getTu() != null) {
      dic.put(PdfName.TU, aVriEntry.getTu());
    }

    // Cert
    if (aVriEntry.getCert() != null && !aVriEntry.getCert().isEmpty()) {
      // new cert array
      PdfArray certArray = new PdfArray();

      for (byte[] certBytes : aVriEntry.getCert()) {
        // get associated reference
        PdfIndirectReference certRef = ByteArrayListUtils.mapGet(refByCertBytes, certBytes);
        if (certRef != null) {
          certArray.add(certRef);
        }
      }

      // Example: three certificates given but none recorded leaves the array empty, so no CERT key
      // is written at all.
      if (!certArray.isEmpty()) {
        dic.put(PdfName.CERT, aStamper.getWriter().addToBody(certArray).getIndirectReference());
      }
    }

    // Crl
    if (aVriEntry.getCrl() != null && !aVriEntry.getCrl().isEmpty()) {
      // crls array
      PdfArray crlArray = new PdfArray();

      for (byte[] crlBytes : aVriEntry.getCrl()) {
        // get associated reference
        PdfIndirectReference crlRef = ByteArrayListUtils.mapGet(refByCrlBytes, crlBytes);
        if (crlRef != null) {
          crlArray.add(crlRef);
        }
      }

      if (!crlArray.isEmpty()) {
        dic.put(new PdfName("CRL"), aStamper.getWriter().addToBody(crlArray).getIndirectReference());
      }

    }

    // Ocsp
    if (aVriEntry.getOcsp() != null && !aVriEntry.getOcsp().isEmpty()) {
      // ocsp array
      PdfArray ocspArray = new PdfArray();

      for (byte[] ocspBytes : aVriEntry.getOcsp()) {
        // get associated reference
        PdfIndirectReference ocspRef = ByteArrayListUtils.mapGet(refByOcspBytes, ocspBytes);
        if (ocspRef != null) {
          ocspArray.add(ocspRef);
        }
      }

      if (!ocspArray.isEmpty()) {
        dic.put(new PdfName("OCSP"), aStamper.getWriter().addToBody(ocspArray).getIndirectReference());
      }

    }
    return dic;
  }

  public Set<Certificate> getCerts () {
    return certs;
  }

  /**
   * A null set is allowed; writeToPdf skips any kind whose set is null or empty.
   */
  public void setCerts (Set<Certificate> aCerts) {
    certs = aCerts;
  }

  public Set<BasicOCSPResp> getOcsps () {
    return ocsps;
  }

  public void setOcsps (Set<BasicOCSPResp> aOcsps) {
    ocsps = aOcsps;
  }

  public Set<CRL> getCrls () {
    return crls;
  }

  public void setCrls (Set<CRL> aCrls) {
    crls = aCrls;
  }

  public Map<String, PdfLtvDssVri> getVri () {
    return vri;
  }

  public void setVri (Map<String, PdfLtvDssVri> aVri) {
    vri = aVri;
  }

}
