package com.zenritia.consigno.sdk.signature;

import com.zenritia.consigno.api.signature.CertificateVerificationDataProvider;
import com.zenritia.consigno.sdk.signature.utils.BouncyCastleUtils;

import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Collects the validation date and trust anchors, then verifies one CMS signer. Anchors go in a
 * set, so duplicates are dropped, and they accumulate across builds on the same instance.
 */
public class SingleSignatureResultBuilder {
    /**
     * The date to use for certificate validation
     */
    private Date validationDate;

    /**
     * A set of trust anchors used to validate the signer's certificate.
     */
    private final Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

    /**
     * Optionally sets the date to use for certificate validation.
     * 
     * @param aValidationDate the validation date
     * @return this builder
     */
    public SingleSignatureResultBuilder setValidationDate(final Date aValidationDate) {
        this.validationDate = aValidationDate;
        return this;
    }

    /**
     * Adds a trust anchor used to validate the signer's certificate
     * 
     * @param aTrustAnchor the trust anchor
     * @return this builder
     */
    public SingleSignatureResultBuilder add(final TrustAnchor aTrustAnchor) {
        this.trustAnchors.add(aTrustAnchor);
        return this;
    }

    /**
     * Adds a collection of trust anchors used to validate the signer's certificate
     * 
     * @param aTrustAnchorsCollection the trust anchors, ignored when null or empty
     * @return this builder
     */
    public SingleSignatureResultBuilder addAll(final Collection<TrustAnchor> aTrustAnchorsCollection) {
        if (aTrustAnchorsCollection == null || aTrustAnchorsCollection.isEmpty()) {
            return this;
        }

        this.trustAnchors.addAll(aTrustAnchorsCollection);
        return this;
    }

    /**
     * Returns all trust anchors used to validate the signer's certificate.
     * 
     * @return the internal trust anchors
     */
    protected Set<TrustAnchor> getTrustAnchors() {
        // Returns the live set, so callers that change it change later builds.
        return this.trustAnchors;
    }

    /**
     * Builds a SingleSignatureResult from a CMS data and SignerInformation.<br>
     * This method is used to perform validation
     * @param aCMSSignedData the CMS data
     * @param aSignerInformation the signer information
     * @return A SingleSignatureResult
     */
    public SingleSignatureResult build(final CMSSignedData aCMSSignedData, final SignerInformation aSignerInformation) {
        // Any exception from digest, timestamp or certificate checks becomes a FAILURE result, not
        // a thrown error.
        try {
            final Boolean integrity = BouncyCastleUtils.isDigestVerified(aCMSSignedData, aSignerInformation);
            final SignatureTimestamp signatureTimestamp = BouncyCastleUtils.getSignatureTimestamp(aCMSSignedData, aSignerInformation);
            // A null validation date is passed through unchanged, and the provider decides what
            // date it means.
            final SignerStatus signerStatus = new SignerStatus(CertificateVerificationDataProvider.getInstance().getCertificateStatus(aCMSSignedData, aSignerInformation, this.trustAnchors, null, null, this.validationDate));

            return new SingleSignatureResult(integrity, signatureTimestamp, signerStatus);
        } catch (Exception exc) {
            return new SingleSignatureResult(exc);
        }
    }
}
