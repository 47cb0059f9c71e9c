package com.zenritia.consigno.api.pdf;

import com.zenritia.consigno.api.SignatureResult;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.ValidationResult;
import com.zenritia.consigno.api.signature.CertificationLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Signature result for a pdf file. Contains a list of {@link PdfSingleSignatureResult} along with some PDF-specific information (e.g. number of
 * revisions).
 */
public class PdfSignatureResult extends SignatureResult {

  private CertificationLevel certificationLevel;

  private int totalRevisions;

  private List<String> signedFieldsNames = new ArrayList<>();

  /**
   * Starts as true and becomes false only after a signature covering the whole document is added
   * through add(PdfSingleSignatureResult).
   */
  private boolean includesUnsignedChanges = true;

  private boolean hasDSS = false;

  /**
   * @return the certificationLevel
   */
  public CertificationLevel getCertificationLevel() {
    return certificationLevel;
  }

  /**
   * @param certificationLevel the certificationLevel to set
   */
  public void setCertificationLevel(CertificationLevel certificationLevel) {
    this.certificationLevel = certificationLevel;
  }

  /**
   * A missing certification level counts as not certified.
   */
  public boolean isCertified() {
    if (getCertificationLevel() != null) {
      return getCertificationLevel() != CertificationLevel.NO_CERTIFICATION;
    }
    return false;
  }

  /**
   * @return the totalRevisions
   */
  public int getTotalRevisions() {
    return totalRevisions;
  }

  /**
   * @param totalRevisions the totalRevisions to set
   */
  public void setTotalRevisions(int totalRevisions) {
    this.totalRevisions = totalRevisions;
  }

  public List<String> getSignedFieldsNames() {
    return signedFieldsNames;
  }

  public void setSignedFieldsNames(List<String> signedFieldsNames) {
    this.signedFieldsNames = signedFieldsNames;
  }

  /**
   * Throws if any stored result is not PDF-specific, and returns a newly sorted copy each time.
   */
  public List<PdfSingleSignatureResult> getPdfSingleSignatureResults() {
    List<PdfSingleSignatureResult> results = new ArrayList<>();
    for (SingleSignatureResult result : getResults()) {
      if (result instanceof PdfSingleSignatureResult) {
        results.add((PdfSingleSignatureResult) result);
      } else {
        throw new IllegalStateException("result not instance of PdfSingleSignatureResult");
      }
    }
    Collections.sort(results);
    return results;
  }

  /**
   * @return true if all of the signatures are LTV compliant
   */
  public boolean isLTVCompliant() {
    List<PdfSingleSignatureResult> results = getPdfSingleSignatureResults();
    for (PdfSingleSignatureResult result : results) {
      if (!result.isLTVCompliant()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Results added through the inherited add are not checked for whole-document coverage.
   */
  public boolean add(PdfSingleSignatureResult aSingleSignatureResult) {
    if (aSingleSignatureResult.isSignatureCoverWholeDocument()) {
      includesUnsignedChanges = false;
    }
    return super.add(aSingleSignatureResult);
  }

  public boolean includesUnsignedChanges() {
    return this.includesUnsignedChanges;
  }

  @Override
  public ValidationResult getValidationResult() {
    //this is not simply a get list of all single signature validationResults and return worst of them.
    //use includesUnsignedChanges and (multiples) SUCCESS to define SUCCESS_WITH_UNSIGNED_CHANGES status.
    if (getException() != null) {
      // An exception recorded on the result overrides every signature outcome.
      return ValidationResult.FAILURE;
    }

    ValidationResult vr = ValidationResult.SUCCESS;

    if (includesUnsignedChanges) {
      vr = ValidationResult.SUCCESS_WITH_UNSIGNED_CHANGES;
    }

    List<SingleSignatureResult> results = getResults();
    if(results == null || results.isEmpty()){
      // No signatures means UNSIGNED, even though unsigned changes set the starting value above.
      return ValidationResult.UNSIGNED;
    }

    for (SingleSignatureResult result : results) {
      // Starting from SUCCESS_WITH_UNSIGNED_CHANGES keeps that status when every signature
      // succeeds, unless a signature result is worse.
      vr = ValidationResult.getWorstResult(vr, result.getValidationResult());
    }
    return vr;
  }

  public boolean hasDSS() {
    return this.hasDSS;
  }

  public void setHasDSS(boolean aHasDSS) {
    this.hasDSS = aHasDSS;
  }
}
