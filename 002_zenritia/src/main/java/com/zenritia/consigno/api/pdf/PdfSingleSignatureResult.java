/*
 * Per-signature result for a PDF, adding to SingleSignatureResult the field name, revision, page,
 * reason, PAdES level, certification level, whole-document coverage and a document-timestamp flag.
 * Results order by revision. isLTVCompliant requires a signed, valid timestamp, then checks that
 * the timestamp signer's chain and then the signature signer's chain have revocation info valid at
 * the timestamp date.
 */
package com.zenritia.consigno.api.pdf;

import com.zenritia.consigno.api.RevocationInfo;
import com.zenritia.consigno.api.SignatureTimestamp;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.signature.CertificateStatus;
import com.zenritia.consigno.api.signature.CertificationLevel;
import com.zenritia.consigno.api.signature.PAdESLevel;

import java.util.Date;

public class PdfSingleSignatureResult extends SingleSignatureResult implements Comparable<PdfSingleSignatureResult> {

    private int revision;
    private String signatureFieldName;
    private int pageNumber;
    private String signatureReason;
    /**
     * Starts at None until the builder assigns a level.
     */
    private PAdESLevel pAdESLevel = PAdESLevel.None;
    private PdfSignaturePropBuildAppInfo propBuildAppInfo;
    private CertificationLevel certificationLevel;
    private boolean signatureCoverWholeDocument = false;
    private boolean docTimestampType;

    public PdfSingleSignatureResult() {
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getSignatureFieldName() {
        return signatureFieldName;
    }

    public void setSignatureFieldName(String aSignatureFieldName) {
        this.signatureFieldName = aSignatureFieldName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getSignatureReason() {
        return signatureReason;
    }

    public void setSignatureReason(String aSignatureReason) {
        signatureReason = aSignatureReason;
    }

    public CertificationLevel getCertificationLevel() {
        return certificationLevel;
    }

    public void setCertificationLevel(CertificationLevel aCertificationLevel) {
        certificationLevel = aCertificationLevel;
    }

    /**
     * Orders by revision ascending only, so two results with the same revision compare equal even
     * for different fields; for example, revision 2 against 3 gives -1.
     */
    public int compareTo(PdfSingleSignatureResult anotherResult) {
        if (revision < anotherResult.getRevision()) {
            return -1;
        } else if (getRevision() == anotherResult.getRevision()) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean isLTVCompliant() {
        RevocationInfo revocationInfo = getSignerStatus().getRevocationInfo();
        // Signer revocation info from any source other than EMBEDDED fails at once. Absent info
        // passes this step and is then checked by the chain walk below.
        if(revocationInfo != null && !revocationInfo.getSource().equals(RevocationInfo.Source.EMBEDDED))
            return false;

        SignatureTimestamp ts = getSignatureTimestamp();
        // The timestamp's own signer chain must hold at the timestamp date before the signer chain
        // is checked at that same date.
        if (ts != null && ts.isSigned() && ts.isValid() && isLTVCompliant(ts.getSignatureResult().getSignerStatus(), ts.getDate()))
            return isLTVCompliant(getSignerStatus(), ts.getDate());
        return false;
    }

    private boolean isLTVCompliant(CertificateStatus aCertificateStatus, Date aDate) {
        // A null status, meaning the chain ran out, counts as compliant, as does a status that is
        // both root and self-signed. Every other link needs revocation info valid for its
        // certificate at aDate and a compliant issuer. Example: signer valid, issuer status null
        // gives true; signer with no revocation info gives false.
        if (aCertificateStatus == null ||
                (aCertificateStatus.isRoot() && aCertificateStatus.isSelfSigned()))
            return true;
        else if (aCertificateStatus.getRevocationInfo() != null
                && aCertificateStatus.getRevocationInfo().isValid(aCertificateStatus.getCertificate(), aDate)
                && isLTVCompliant(aCertificateStatus.getIssuerStatus(), aDate))
            return true;
        return false;
    }

    public boolean isSignatureCoverWholeDocument() {
        return signatureCoverWholeDocument;
    }

    public void setSignatureCoverWholeDocument(boolean signatureCoversWholeDocument) {
        this.signatureCoverWholeDocument = signatureCoversWholeDocument;
    }

    public PdfSignaturePropBuildAppInfo getPropBuildAppInfo() {
        return propBuildAppInfo;
    }

    public void setPropBuildAppInfo(PdfSignaturePropBuildAppInfo propBuildAppInfo) {
        this.propBuildAppInfo = propBuildAppInfo;
    }

    public PAdESLevel getPAdESLevel() {
        return pAdESLevel;
    }

    public void setPAdESLevel(PAdESLevel pAdESLevel) {
        this.pAdESLevel = pAdESLevel;
    }

    public boolean isDocTimestampType() {
        return docTimestampType;
    }

    public void setDocTimestampType(boolean aDocTimestampType) {
        this.docTimestampType = aDocTimestampType;
    }
}
