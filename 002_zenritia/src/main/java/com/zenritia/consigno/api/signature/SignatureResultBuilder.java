/*
 * Turns a CMS signed message into a SignatureResult holding one SingleSignatureResult per signer.
 * For each signer it creates a fresh SingleSignatureResultBuilder and copies this builder's
 * verification data provider, trust anchors and any non-default trust and validity policies into
 * it before building.
 */
package com.zenritia.consigno.api.signature;

import com.zenritia.consigno.api.SignatureResult;
import com.zenritia.consigno.api.SingleSignatureResult;
import com.zenritia.consigno.api.ValidationContext;

import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class SignatureResultBuilder extends SingleSignatureResultBuilder {

    public SignatureResult build(CMSSignedData aCMSSignedData) {
        SignatureResult result = new SignatureResult();

        // A null message throws IllegalStateException before any signer is processed.
        if (aCMSSignedData == null) {
        	throw new IllegalStateException("Cannot build a signature result without a CMSSignedData. Please set it beforehand.");
        }

        Collection<?> signerInformationCollection = aCMSSignedData.getSignerInfos().getSigners();

        Iterator<?> it = signerInformationCollection.iterator();
        while (it.hasNext()) {
            SignerInformation si = (SignerInformation) it.next();

            SingleSignatureResultBuilder ssrb = new SingleSignatureResultBuilder();
            ssrb.setCertificateVerificationDataProvider(getCertificateVerificationDataProvider());
            // Anchors are copied only when present, so a null set leaves the per-signer builder
            // with none added.
            if (getTrustAnchors()!=null) {
                ssrb.addAll(getTrustAnchors());	
            }
            // Each policy is copied only when it is not DEFAULT; otherwise the per-signer builder
            // keeps its own default.
            if(getCertificateTrustPolicy() != ValidationContext.CertificateTrustPolicy.DEFAULT) {
            	ssrb.setCertificateTrustPolicy(getCertificateTrustPolicy());
            }
            if(getCertificateValidityPolicy() != ValidationContext.CertificateValidityPolicy.DEFAULT) {
            	ssrb.setCertificateValidityPolicy(getCertificateValidityPolicy());
            }
            SingleSignatureResult ssr = ssrb.build(aCMSSignedData, si);

            result.add(ssr);
        }

        return result;
    }

}
