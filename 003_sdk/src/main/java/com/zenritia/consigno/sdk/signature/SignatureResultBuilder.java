/*
 * Checks CMS signatures and gathers one SingleSignatureResult per checked signer into a
 * SignatureResult. Callers first set the optional custom rules, validation date and trust anchors
 * through the chained setters. buildCMSSignatureResult then takes one of two paths. The
 * encapsulated path checks every signer of a single CMS structure. The detached path pairs the
 * content with each external signature. Each signer gets its own SingleSignatureResultBuilder,
 * seeded with the stored date and anchors.
 */
package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.sdk.signature.utils.BouncyCastleUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * A Builder to get a {@link SignatureResult} from a PKI Library Signature.
 */
public class SignatureResultBuilder extends SingleSignatureResultBuilder {

    private String customRulesExpression;
    private Date validationDate;
    private Set<TrustAnchor> trustAnchors;

    public SignatureResultBuilder setCustomRules(String aCustomRulesExpression) {
        this.customRulesExpression = aCustomRulesExpression;
        return this;
    }

    /**
     * Keeps the date in this class's own field instead of calling the parent setter. The date
     * reaches validation through the per-signer builders and is then recorded on the result.
     */
    @Override
    public SignatureResultBuilder setValidationDate(Date aValidationDate) {
        this.validationDate = aValidationDate;
        return this;
    }

    public SignatureResultBuilder setTrustAnchors(Set<TrustAnchor> aTrustAnchorsSet) {
        this.trustAnchors = aTrustAnchorsSet;
        return this;
    }

    /**
     * Failures do not propagate: any exception, from parsing or from a signer check, is stored on
     * the returned result, and its computeResult then reports FAILURE. In the encapsulated branch,
     * that result is the empty one created here, not the partial result build was filling.
     */
    public SignatureResult buildCMSSignatureResult(InputStream aContent, List<InputStream> aSigInput) {
        final SignatureResult result = new SignatureResult();

        try {
            if (aSigInput == null || aSigInput.isEmpty()) {
                return build(new CMSSignedData(aContent));
            } else {
                // The content stream can be read only once, so it is buffered into bytes that
                // every detached signature is paired with.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IOUtils.copy(aContent, baos);
                byte[] content = baos.toByteArray();

                for (InputStream sig : aSigInput) {
                    final CMSSignedData signedData = BouncyCastleUtils.getSignedData(content, sig);
                    Collection<?> signerInformationCollection = signedData.getSignerInfos().getSigners();
                    Iterator<?> it = signerInformationCollection.iterator();
                    // Only the first signer of each external signature is checked. With two
                    // signature files, the result holds two entries even if a file contains
                    // several signers.
                    if (it.hasNext()) {
                        final SignerInformation si = (SignerInformation) it.next();
                        SingleSignatureResult ssr = new SingleSignatureResultBuilder().setValidationDate(validationDate).addAll(trustAnchors).build(signedData, si);
                        result.add(ssr);
                    }
                }

                // The overall result is fixed here, before the custom rules run; the rules'
                // outcome is kept separately and does not change it.
                result.computeResult();

                // Blank or absent rules are skipped, so getCustomRulesResult stays null rather
                // than UNKNOWN.
                if (customRulesExpression != null && !customRulesExpression.trim().isEmpty()) {
                    result.applyCustomRules(customRulesExpression);
                }
                // Without a date, the result's validation time fields are left unset.
                if (validationDate != null) {
                    result.setValidationDate(validationDate);
                }
            }
        } catch (Exception e) {
            result.setException(e);
        }

        return result;
    }

    private SignatureResult build(CMSSignedData aCMSSignedData) {

        final SignatureResult result = new SignatureResult();

        if (aCMSSignedData == null) {
            throw new IllegalStateException("Cannot build a signature result without a CMSSignedData. Please set it beforehand.");
        }

        Collection<?> signerInformationCollection = aCMSSignedData.getSignerInfos().getSigners();
        Iterator<?> it = signerInformationCollection.iterator();
        while (it.hasNext()) {
            SignerInformation si = (SignerInformation) it.next();

            // A fresh builder per signer keeps one signer's state out of the next signer's check.
            SingleSignatureResultBuilder ssrb = new SingleSignatureResultBuilder().setValidationDate(validationDate).addAll(trustAnchors);
            SingleSignatureResult ssr = ssrb.build(aCMSSignedData, si);
            result.add(ssr);
        }

        // Unlike the detached path, no computeResult call happens here; SignatureResult.getResult
        // computes the result on first request.
        if (customRulesExpression != null && !customRulesExpression.trim().isEmpty()) {
            result.applyCustomRules(customRulesExpression);
        }
        if (validationDate != null) {
            result.setValidationDate(validationDate);
        }

        return result;
    }

}
